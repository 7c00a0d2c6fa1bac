<?xml version="1.0" encoding="UTF-8"?>
<!-- Welcomes a new member (Emails.sendNewMember). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Welcome to ObvaVik</title></head>
<body><p><xsl:value-of select="member/fullname"/>, an account was made for you as <xsl:value-of select="member/@username"/>. Activate it with the token <xsl:value-of select="@token"/> at <xsl:value-of select="@hosturl"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
