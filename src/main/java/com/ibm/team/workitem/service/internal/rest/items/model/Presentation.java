/*
 * Presentation model item: a kind, a fixed title, and a settable attribute id, optional id and
 * widget, with setters that return the item for chaining.
 */
package com.ibm.team.workitem.service.internal.rest.items.model;

public class Presentation extends EditorItem implements IPresentation {	
	private final String fTitle;
	private String fAttributeId;
	private String fOptionalId;
	private String fWidget;
	
	/**
	 * The kind is passed up as the item id, so getId returns it.
	 */
	public Presentation(String kind, String title) {
		super(kind);
		this.fTitle = title;
	}
	
	public String getTitle() {
		return fTitle;
	}
	
	public String getOptionalId() {
		return fOptionalId;
	}
	
	public IPresentation setOptionalId(String optionalId) {
		this.fOptionalId = optionalId;
		return this;
	}
	
	public IPresentation setAttributeId(String attributeId) {
		this.fAttributeId = attributeId;
		return this;
	}
	public String getAttributeId() {
		return fAttributeId;
	}
	
	public IPresentation setWidget(String widget) {
		this.fWidget = widget;
		return this;
	}
	
	public String getWidget() {
		return fWidget;
	}

}
