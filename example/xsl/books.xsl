<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>
  <xsl:template match="/books">
    <html><body><ul>
      <xsl:for-each select="book">
        <xsl:sort select="@year"/>
        <li><xsl:value-of select="title"/> (<xsl:value-of select="@year"/>): <xsl:value-of select="price"/></li>
      </xsl:for-each>
    </ul><p>Total: <xsl:value-of select="sum(book/price)"/></p></body></html>
  </xsl:template>
</xsl:stylesheet>
