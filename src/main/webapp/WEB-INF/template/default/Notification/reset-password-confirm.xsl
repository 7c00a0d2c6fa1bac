<?xml version="1.0" encoding="UTF-8"?>
<!-- Sends the member the token to reset the password (Emails.sendResetPasswordEmail). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Password reset</title></head>
<body><p><xsl:value-of select="member/fullname"/>, reset the password of <xsl:value-of select="member/@username"/> with the token <xsl:value-of select="@token"/> at <xsl:value-of select="@hosturl"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
