<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks the member to confirm a new email address (Emails.sendChangeEmail). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Email change confirmation</title></head>
<body><p><xsl:value-of select="member/fullname"/>, confirm that <xsl:value-of select="@newemail"/> is your new email address with the token <xsl:value-of select="@token"/> at <xsl:value-of select="@hosturl"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
