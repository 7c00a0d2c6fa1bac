<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells the author and the administrators that a comment reached the comment limit (Emails.sendAutoResponder). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Comment limit reached: <xsl:value-of select="comment/title"/></title></head>
<body><p>The comment "<xsl:value-of select="comment/title"/>" by <xsl:value-of select="comment/author/fullname"/> reached the limit of <xsl:value-of select="autoresponder/@limit"/> comments in <xsl:value-of select="autoresponder/@minutes"/> minutes.</p><p><xsl:value-of select="comment/content[1]"/></p></body></html>
</xsl:template>
</xsl:stylesheet>
