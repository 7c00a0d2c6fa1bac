<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks the moderator to accept a member into a group (Emails.sendMembershipAccept). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>[<xsl:value-of select="membership/group/@name"/>] Registration request</title></head>
<body><p><xsl:value-of select="membership/member/fullname"/> asks to join <xsl:value-of select="membership/group/@name"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
