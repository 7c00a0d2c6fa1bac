<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks the moderator to accept a comment (Emails.sendAcceptComment). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Comment to accept: <xsl:value-of select="comment/title"/></title></head>
<body><p><xsl:value-of select="comment/author/fullname"/> posted "<xsl:value-of select="comment/title"/>", which waits for your acceptance.</p><p><xsl:value-of select="comment/content[1]"/></p></body></html>
</xsl:template>
</xsl:stylesheet>
