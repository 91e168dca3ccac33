<%@ taglib prefix="pd4ml" uri="http://wellarel.org/pd4ml" %><pd4ml:transform fileName="saved.pdf"><% ((org.wellarel.pd4ml.taglib.PD4MLTransformerTag) request.getAttribute("pd4ml.transformer.tag")).setForward("/pd4forward"); %><pd4ml:header areaHeight="30">HDR $[page]/$[total]</pd4ml:header><pd4ml:footer pageNumberTemplate="FOOT $[page]"/>
<html><body><p>Forwarded</p></body></html>
</pd4ml:transform>
