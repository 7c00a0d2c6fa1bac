<?xml version="1.0" encoding="UTF-8"?>
<!-- The daily or weekly digest of a group's comments (Emails.sendCommentDigest). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>[<xsl:value-of select="group/@name"/>] <xsl:value-of select="@frequency"/> digest</title></head>
<body><xsl:for-each select="comments/comment"><h2><xsl:value-of select="title"/></h2><p><xsl:value-of select="author/fullname"/></p><xsl:copy-of select="content[@type='application/xhtml+xml']/node()"/></xsl:for-each></body></html>
</xsl:template>
</xsl:stylesheet>
