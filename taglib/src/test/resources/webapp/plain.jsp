<%@ taglib prefix="pd4ml" uri="http://wellarel.org/pd4ml" %><pd4ml:transform enable="false"><p>Shown as HTML</p></pd4ml:transform><p>After the tag</p>
