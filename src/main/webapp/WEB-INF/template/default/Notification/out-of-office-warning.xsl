<?xml version="1.0" encoding="UTF-8"?>
<!-- Warns the author that a comment looks like an out of office reply (Emails.sendOutOfOffice). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Out of office detected</title></head>
<body><p>Your comment "<xsl:value-of select="comment/title"/>" says "<xsl:value-of select="outofoffice/@string"/>". After <xsl:value-of select="outofoffice/@limit"/> such comments your notifications are set to 'On Vacation'.</p></body></html>
</xsl:template>
</xsl:stylesheet>
