<?xml version="1.0" encoding="UTF-8"?>
<!-- Notifies a group of a new message or URL (Emails.sendNewURI, Emails.sendNewExternalURI). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>[<xsl:value-of select="group/@name"/>] <xsl:value-of select="message/title"/></title></head>
<body><p><xsl:value-of select="message/author/fullname"/> wrote:</p><xsl:copy-of select="message/content[@type='application/xhtml+xml']/node()"/></body></html>
</xsl:template>
</xsl:stylesheet>
