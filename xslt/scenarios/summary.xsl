<?xml version="1.0" encoding="UTF-8"?>
<!-- one line per suite: title, suite name, tests and failures -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
  <xsl:output method="text"/>
  <xsl:param name="title">Tests</xsl:param>
  <xsl:param name="build">?</xsl:param>
  <xsl:template match="/">
    <xsl:for-each select="//testsuite">
      <xsl:value-of select="concat($title, ' (build ', $build, '): ', @name, ' ', @tests, ' tests, ', @failures, ' failures&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
