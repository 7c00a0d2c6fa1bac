<?xml version="1.0" encoding="UTF-8"?>
<!-- Welcomes a new member added to a group (Emails.sendNewMembershipMember). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Welcome to <xsl:value-of select="membership/group/@name"/></title></head>
<body><p><xsl:value-of select="membership/member/fullname"/>, you were added to <xsl:value-of select="membership/group/@name"/> as <xsl:value-of select="membership/member/@username"/>. Activate your account with the token <xsl:value-of select="@token"/> at <xsl:value-of select="@hosturl"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
