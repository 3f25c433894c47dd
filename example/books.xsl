<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="title">Books</xsl:param>
  <xsl:template match="/books">
    <list title="{$title}">
      <xsl:for-each select="book">
        <item><xsl:value-of select="."/> (<xsl:value-of select="@year"/>)</item>
      </xsl:for-each>
    </list>
  </xsl:template>
</xsl:stylesheet>
