<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells the author that the notifications were set to 'On Vacation' (Emails.sendOutOfOffice). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Notifications set to 'On Vacation'</title></head>
<body><p>Your comment "<xsl:value-of select="comment/title"/>" says "<xsl:value-of select="outofoffice/@string"/>", so your notifications were set to 'On Vacation'.</p></body></html>
</xsl:template>
</xsl:stylesheet>
