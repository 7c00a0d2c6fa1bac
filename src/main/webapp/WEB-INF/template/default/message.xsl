<?xml version="1.0" encoding="UTF-8"?>
<!-- The page of a message (e.g. access denied): its title, status, message and link, as XTemplate hands them. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/xtemplate">
    <html>
      <head><title><xsl:value-of select="title"/></title></head>
      <body>
        <h1><xsl:value-of select="title"/></h1>
        <p><xsl:value-of select="message"/></p>
        <p>Status: <xsl:value-of select="status"/></p>
        <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
