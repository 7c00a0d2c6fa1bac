<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells the member that the registration to a group is complete (Emails.sendMembershipComplete). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>[<xsl:value-of select="membership/group/@name"/>] Registration</title></head>
<body><p><xsl:value-of select="membership/member/fullname"/>, you are now a member of <xsl:value-of select="membership/group/@name"/>.</p></body></html>
</xsl:template>
</xsl:stylesheet>
