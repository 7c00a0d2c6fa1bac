<?xml version="1.0" encoding="UTF-8"?>
<!-- Notifies a group of a new version of a document (Emails.sendNewVersion). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>[<xsl:value-of select="group/@name"/>] <xsl:value-of select="uri/displaytitle"/> version <xsl:value-of select="version/@name"/></title></head>
<body><p><xsl:value-of select="version/author/fullname"/> released version <xsl:value-of select="version/@name"/> of <xsl:value-of select="uri/displaytitle"/>.</p><p><xsl:value-of select="version/description"/></p></body></html>
</xsl:template>
</xsl:stylesheet>
