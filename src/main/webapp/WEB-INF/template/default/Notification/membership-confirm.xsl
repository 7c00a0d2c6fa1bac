<?xml version="1.0" encoding="UTF-8"?>
<!-- Invites a member to a group (Emails.sendMembershipConfirm). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>[<xsl:value-of select="membership/group/@name"/>] Invitation</title></head>
<body><p><xsl:value-of select="membership/member/fullname"/>, <xsl:value-of select="inviter/fullname"/> invited you to <xsl:value-of select="membership/group/@name"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
