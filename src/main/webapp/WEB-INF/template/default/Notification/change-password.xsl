<?xml version="1.0" encoding="UTF-8"?>
<!-- Tells the member that the password changed (Emails.sendPasswordChangeEmail). The title is the subject. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/notification">
<html><head><title>Password updated</title></head>
<body><p>The password of <xsl:value-of select="member/fullname"/> (<xsl:value-of select="member/@username"/>) was updated.</p></body></html>
</xsl:template>
</xsl:stylesheet>
