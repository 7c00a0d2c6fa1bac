<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells the author that a comment was returned (Emails.sendRejectMessage). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Returned: <xsl:value-of select="comment/title"/></title></head>
<body><p>Your comment "<xsl:value-of select="comment/title"/>" was returned.</p><p><xsl:value-of select="comment/content[1]"/></p></body></html>
</xsl:template>
</xsl:stylesheet>
