package org.wellarel.pd4ml.taglib;

/**
 * The footer tag: its page mark becomes the page footer of the enclosing transform tag.
 */
public class PD4FooterTag extends PD4HeaderFooterTag {
}
