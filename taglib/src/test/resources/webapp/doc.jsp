<%@ taglib prefix="pd4ml" uri="http://wellarel.org/pd4ml" %><pd4ml:transform pageFormat="A4" pageOrientation="landscape" fileName="my doc.pdf" inline="false"><pd4ml:header pageBackgroundColor="#FFFFCC">Page $[page]</pd4ml:header><pd4ml:footer areaHeight="20">footer</pd4ml:footer>
<html><body><h1>First page</h1><pd4ml:page.break/><p>Second page</p></body></html>
</pd4ml:transform>
