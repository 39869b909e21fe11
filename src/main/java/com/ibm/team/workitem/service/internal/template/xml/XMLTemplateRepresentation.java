/*
 * Serializes a work item template and a list of work items into one XML document. render creates a
 * fresh XMLHelper in fXml and writes a root template element. Inside it go the template's
 * identifier, title, description and owner, then a descriptions element with one child per work
 * item. Each work item element gets a local rdf:ID built from its list position and holds its
 * attributes, approvals, comments and outgoing links. Attributes are written either as references
 * to matching template variables or as literal public values. All private render helpers write
 * into fXml, so they only work while render is running.
 */
package com.ibm.team.workitem.service.internal.template.xml;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacade;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacadeFactory;
import com.ibm.team.workitem.common.internal.identifiers.IAttributeType;
import com.ibm.team.workitem.common.internal.identifiers.IInternalAttributeIdentifiers;
import com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute;
import com.ibm.team.workitem.common.internal.identifiers.IPublicItem;
import com.ibm.team.workitem.common.internal.identifiers.IdentifierMapping;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateFacade;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateIdentifierRegistry;
import com.ibm.team.workitem.common.internal.util.ValidationUtils;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.ITemplateAttributeIdentifiers;
import com.ibm.team.workitem.common.template.ITemplateTypeIdentifiers;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class XMLTemplateRepresentation implements IResourceRepresentation {

	/**
	 * Prefix of the local rdf:ID given to each work item; the prefix plus the list index makes the
	 * ID, so the first item in the list becomes "item0".
	 */
	public static final String ITEM_VARIABLE_ID = "item"; //$NON-NLS-1$

	/**
	 * Shared no-op monitor passed to the repository lookups made during render, so rendering
	 * reports no progress and cannot be cancelled through it.
	 */
	private final static NullProgressMonitor MONITOR = new NullProgressMonitor();

	private final IWorkItemTemplate     fTemplate;
	/**
	 * Not checked by the constructor; when null or empty, the descriptions element is written with
	 * no children.
	 */
	private final List<IWorkItem>       fWorkItems;
	private final IRepositoryItemService fRepositoryService;
	private final IWorkItemCommon       fItemCommon;
	private final AttributeFacade       fAttributeFacade;

	/**
	 * Output target, replaced by every render call and read by every private render helper. Two
	 * concurrent render calls on one instance would both write to whichever helper was assigned
	 * last.
	 */
	private XMLHelper                        fXml;

		
	/**
	 * Rejects a null template, repository service or work item common with
	 * IllegalArgumentException. It then builds the attribute facade for the template's project
	 * area, which maps internal identifiers and values to public ones and supplies element
	 * namespaces.
	 */
	public XMLTemplateRepresentation(IWorkItemTemplate template, List<IWorkItem> workItems, IRepositoryItemService repositoryService,
			IWorkItemCommon itemCommon) {
		if (template == null) {
			throw new IllegalArgumentException(Messages.getString("XMLTemplateRepresentation.ERROR_NULL_TEMPLATE_ARGUMENT")); //$NON-NLS-1$
		}
		if (repositoryService == null || itemCommon == null) {
			throw new IllegalArgumentException(Messages.getString("XMLTemplateRepresentation.ERROR_NULL_SERIVCE_ARGUMENT")); //$NON-NLS-1$
		}
		this.fTemplate = template;
		this.fWorkItems = workItems;
		this.fRepositoryService = repositoryService;
		this.fItemCommon = itemCommon;
		AttributeFacadeFactory facadeFactory = new AttributeFacadeFactory(
				fTemplate.getProjectArea(), fItemCommon);
		fAttributeFacade = facadeFactory
				.create(
						WorkItemTemplateIdentifierRegistry.class,
						WorkItemTemplateFacade.class);
	}

	public Version getVersion() {
		return OSLCCoreIdentifiers.VERSION_DEFAULT;
	}

	/**
	 * Neither a content disposition nor a content length is supplied; both return null.
	 */
	public String getContentDisposition() {
		return null;
	}

	public String getContentLength() {
		return null;
	}

	/**
	 * Writes the whole document in one pass. Template parameters come before the work item
	 * descriptors, and the root start and end elements must use the same namespace and name to
	 * stay balanced. Any TeamRepositoryException from a nested helper aborts the document part way
	 * through.
	 */
	public XMLHelper render() throws TeamRepositoryException {
		fXml = new XMLHelper(getContentType(), getCharset());
		fXml.startDocument();
		fXml.startElement(fAttributeFacade.getNamespace(ITemplateTypeIdentifiers.WORKITEM_TEMPLATE), ITemplateTypeIdentifiers.WORKITEM_TEMPLATE.getStringIdentifier());
		renderTemplateParameters();
		renderWorkItemDescriptors(MONITOR);
		fXml.endElement(fAttributeFacade.getNamespace(ITemplateTypeIdentifiers.WORKITEM_TEMPLATE), ITemplateTypeIdentifiers.WORKITEM_TEMPLATE.getStringIdentifier());
		fXml.endDocument();
		return fXml;
	}

	public Charset getCharset() {
		return HttpUtil.CharsetEncoding.UTF8.toCharset();
	}

	public ContentType getContentType() {
		return ContentType.XML;
	}

	/**
	 * Renders and serializes in one step. A serialization failure is rethrown as
	 * TeamRepositoryException, so callers handle a single exception type.
	 */
	public String getXML() throws TeamRepositoryException {
		try {
			return render().getString();
		} catch (XMLHelper.XMLSerializeException ex) {
			throw new TeamRepositoryException(ex.getMessage(), ex);
		}
	}

	/**
	 * Identifier, title and description are always written as text elements. The owner element is
	 * written only when the facade maps the owner to a non-null public value. It is then an empty
	 * element whose rdf:resource holds that value; otherwise it is omitted.
	 */
	private void renderTemplateParameters() {
		// identifier
		fXml.startElement(DublinCoreIdentifiers.IDENTIFIER);
		fXml.characters(fTemplate.getId());
		fXml.endElement(DublinCoreIdentifiers.IDENTIFIER);
		// title
		fXml.startElement(DublinCoreIdentifiers.TITLE);
		fXml.characters(fTemplate.getName());
		fXml.endElement(DublinCoreIdentifiers.TITLE);
		// description
		fXml.startElement(DublinCoreIdentifiers.DESCRIPTION);
		fXml.characters(fTemplate.getDescription());
		fXml.endElement(DublinCoreIdentifiers.DESCRIPTION);
		// owner
		String ownerId = fAttributeFacade.getPublicValue(IInternalAttributeIdentifiers.WORKITEM_OWNER, fTemplate.getOwner());
		if (ownerId != null) {
			Attributes attribute = ownerId != null ? fXml.createAttribute(RDFIdentifiers.RESOURCE, ownerId) : XMLHelper.NO_ATTRIBUTES;
			fXml.startElement(fAttributeFacade.getNamespace(ITemplateAttributeIdentifiers.OWNER), ITemplateAttributeIdentifiers.OWNER.getStringIdentifier(), attribute);
			fXml.endElement(fAttributeFacade.getNamespace(ITemplateAttributeIdentifiers.OWNER), ITemplateAttributeIdentifiers.OWNER.getStringIdentifier());
		}
	}

	/**
	 * Uses two passes. The first pass assigns every item its local ID before anything is rendered,
	 * so links can point to items later in the list. For example, with three items the IDs are
	 * item0, item1 and item2, and a link from item0 to item2 already resolves to "#item2". If one
	 * item ID appears twice in the list, the later index overwrites the earlier one and both
	 * elements get that same ID.
	 */
	private void renderWorkItemDescriptors(IProgressMonitor monitor) throws TeamRepositoryException {
		final Map<UUID, String> localItemIdMap = new HashMap<UUID, String>();
		fXml.startElement(fAttributeFacade.getNamespace(ITemplateTypeIdentifiers.WORKITEM_DESCRIPTIONS), ITemplateTypeIdentifiers.WORKITEM_DESCRIPTIONS.getStringIdentifier());
		if (fWorkItems != null && !fWorkItems.isEmpty()) {
			for (int idx = 0; idx < fWorkItems.size(); idx++) {
				final IWorkItem curItem = fWorkItems.get(idx);
				final String localItemID = new StringBuilder(ITEM_VARIABLE_ID).append(idx).toString();
				localItemIdMap.put(curItem.getItemId(), localItemID);
			}
			for (final IWorkItem curItem : fWorkItems) {
				renderWorkItemDescriptor(curItem, localItemIdMap, monitor);
			}
		}
		fXml.endElement(fAttributeFacade.getNamespace(ITemplateTypeIdentifiers.WORKITEM_DESCRIPTIONS), ITemplateTypeIdentifiers.WORKITEM_DESCRIPTIONS.getStringIdentifier());
	}

	/**
	 * The work item type becomes the element name. It must be a valid identifier, otherwise a
	 * TeamRepositoryException stops the whole render. Attributes with invalid identifiers, or ones
	 * the template facade does not support, are skipped without error.
	 */
	private void renderWorkItemDescriptor(IWorkItem item, Map<UUID, String> localItemIdMap, IProgressMonitor monitor) throws TeamRepositoryException {
		final String workItemType = item.getWorkItemType();
		if (!ValidationUtils.isValidIdentifier(workItemType)) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("XMLTemplateRepresentation.ERROR_INVALID_WORKITEM_TYPE"), workItemType));
		}

		fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", workItemType, fXml.createAttribute(RDFIdentifiers.ID, localItemIdMap.get(item.getItemId())));
		// Built-in attributes of the project area come first and the item's custom attributes
		// after them, and the element order follows that order.
		for (IAttribute attr : getAttributes(item, fItemCommon, monitor)) {
			// Check if the attribute name is a valid identifier first
			if (ValidationUtils.isValidIdentifier(attr.getIdentifier()) && WorkItemTemplateFacade.isSupportedWorkItemAttribute(attr)) {
				// A variable is matched by attribute type rather than by the attribute itself, so
				// every attribute of that type is rendered as a reference to the same first
				// matching variable.
				IAttributeVariable variable = findAttributeVariable(attr);
				if (variable != null) {
					// for this attributes, the variable is defined
					renderAttributeVariable(attr, variable);
				} else {
					// attribute is not defined as variables - - it might be hardcoded
					Object value = item.getValue(attr);
					if (value != null && value instanceof ItemHandle) {
						value = fRepositoryService.fetchItem((ItemHandle) value, IRepositoryItemService.COMPLETE);
					}
					if (value != null && !WorkItemTemplateFacade.isDefaultValue(fItemCommon, attr, item, value)) {
						Identifier<IAttribute> attrId = IdentifierMapping.createInternalAttributeIdentifier(attr);
						renderAttribute(attr, attrId, value);
					}
				}

			}
		}
		// Approvals, comments and links go after the attributes, inside the work item element, and
		// before it is closed.
		renderApprovals(item.getApprovals());
		renderComments(item.getComments());
		renderLinks(item, localItemIdMap, monitor);
		fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", item.getWorkItemType());
	}

	/**
	 * Writes nothing when there are no descriptors. Each descriptor becomes an element named by
	 * its type identifier. It holds a title if the name is non-empty, a due date if its public
	 * value is non-empty, and a tasks wrapper if the descriptor has approvals.
	 */
	private void renderApprovals(IApprovals approvals) {
		if (approvals == null || approvals.getDescriptors() == null || approvals.getDescriptors().isEmpty()) {
			return;
		}
		fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
				ITemplateAttributeIdentifiers.WORKITEM_APPROVALS.getStringIdentifier());
		for (IApprovalDescriptor curDesc : approvals.getDescriptors()) {
			fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
					curDesc.getTypeIdentifier());

			// title
			final String name = curDesc.getName();
			if (isValidString(name)) {
				fXml.startElement(DublinCoreIdentifiers.TITLE);
				fXml.characters(name);
				fXml.endElement(DublinCoreIdentifiers.TITLE);
			}
			// due date
			final String dueDate = fAttributeFacade.getPublicValue(IInternalAttributeIdentifiers.WORKITEM_DUE_DATE,
					curDesc.getDueDate());
			if (isValidString(dueDate)) {
				fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
						ITemplateAttributeIdentifiers.WORKITEM_DUE_DATE.getStringIdentifier());
				fXml.characters(dueDate);
				fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
						ITemplateAttributeIdentifiers.WORKITEM_DUE_DATE.getStringIdentifier());
			}
			// approval tasks
			final List<IApproval> contents = approvals.getContents(curDesc);
			// An empty approval list leaves out the tasks wrapper entirely. Each approval inside
			// the wrapper becomes a child element of the same name: its rdf:resource is the
			// approver and its text is the approval state.
			if (!contents.isEmpty()) {
				fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
						ITemplateAttributeIdentifiers.WORKITEM_APPROVAL_TASKS.getStringIdentifier());
				for (IApproval curApproval : contents) {
					// The approver is mapped through the work item owner identifier, so approvers
					// are written as the same kind of public user value as the owner.
					String approver = fAttributeFacade.getPublicValue(IInternalAttributeIdentifiers.WORKITEM_OWNER, curApproval.getApprover());
					AttributesImpl rdfResource = fXml.createAttribute(RDFIdentifiers.RESOURCE, approver);
					fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
							ITemplateAttributeIdentifiers.WORKITEM_APPROVAL_TASKS.getStringIdentifier(),
							rdfResource);
					fXml.characters(curApproval.getStateIdentifier());
					fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
							ITemplateAttributeIdentifiers.WORKITEM_APPROVAL_TASKS.getStringIdentifier());
				}

				fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
						ITemplateAttributeIdentifiers.WORKITEM_APPROVAL_TASKS.getStringIdentifier());
			}
			fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
					curDesc.getTypeIdentifier());
		}
		fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
				ITemplateAttributeIdentifiers.WORKITEM_APPROVALS.getStringIdentifier());
	}

	/**
	 * Writes nothing when there are no comments. Otherwise each comment becomes a child of a
	 * comments wrapper with the same element name. The creator's public value is its rdf:resource,
	 * and the XML text of the comment's HTML content is its character data.
	 */
	private void renderComments(IComments comments) {
		if (comments == null || comments.getContents() == null || comments.getContents().length == 0) {
			return;
		}

		fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
				ITemplateAttributeIdentifiers.WORKITEM_COMMENTS.getStringIdentifier());
		for (IComment cur : comments.getContents()) {
			String creator = fAttributeFacade.getPublicValue(IInternalAttributeIdentifiers.WORKITEM_CREATOR, cur.getCreator());
			AttributesImpl rdfResource = fXml.createAttribute(RDFIdentifiers.RESOURCE, creator);
			fXml.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
					ITemplateAttributeIdentifiers.WORKITEM_COMMENTS.getStringIdentifier(),
					rdfResource);
			fXml.characters(cur.getHTMLContent().getXMLText());
			fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
					ITemplateAttributeIdentifiers.WORKITEM_COMMENTS.getStringIdentifier());
		}
		fXml.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/",
				ITemplateAttributeIdentifiers.WORKITEM_COMMENTS.getStringIdentifier());
	}

	/**
	 * Only end points that are link targets and have a public link identifier are written; other
	 * link types are skipped. A link type with a single reference gives one empty element carrying
	 * rdf:resource. With two or more references, these elements are nested inside a wrapper
	 * element of the same name.
	 */
	private void renderLinks(IWorkItem item, Map<UUID, String> localItemIdMap, IProgressMonitor monitor)
			throws TeamRepositoryException {
		final IWorkItemReferences references = fItemCommon.resolveWorkItemReferences(item, monitor);
		if (references == null || references.getTypes().isEmpty()) {
			return;
		}

		for (IEndPointDescriptor curType : references.getTypes()) {
			if (!curType.isTarget()) {
				continue;
			}
			Identifier<IPublicAttribute> pubLinkId = fAttributeFacade.getPublicIdentifier(
					IdentifierMapping.createInternalLinkIdentifier(curType));
			if (pubLinkId == null) {
				continue;
			}

			final List<IReference> curReferences = references.getReferences(curType);
			if (curReferences == null || curReferences.size() <= 0) {
				continue;
			}
			if (curReferences.size() > 1) {
				fXml.startElement(fAttributeFacade.getNamespace(pubLinkId),
						pubLinkId.getStringIdentifier());
			}

			for (IReference curRef : curReferences) {
				String referenceName = null;
				String referenceUrl = null;
				// An item reference to an item in the rendered list becomes a fragment such as
				// "#item1". An item outside the list becomes an absolute URI built from the
				// repository URI. A URI reference keeps its URI and adds its comment as the OSLC
				// label.
				if (curRef.isItemReference()) {
					final IItemHandle referencedItem = ((IItemReference) curRef).getReferencedItem();
					final String localItemRef = localItemIdMap.get(referencedItem.getItemId());
					if (localItemRef != null) {
						referenceUrl = new StringBuilder("#").append(localItemRef).toString(); //$NON-NLS-1$
					} else {
						final Location curLoc = Location.itemLocation(referencedItem, fItemCommon.getAuditableCommon().getRepositoryURI());
						referenceUrl = curLoc.toAbsoluteUri().toString();
					}
				} else if (curRef.isURIReference()) {
					referenceName = curRef.getComment();
					referenceUrl = ((IURIReference) curRef).getURI().toString();
				}
				// A reference that is neither an item nor a URI reference leaves referenceUrl null
				// and produces no element. The wrapper is still opened and closed when the list
				// had more than one entry.
				if (referenceUrl != null) {
					AttributesImpl urlAttr = fXml.createAttribute(RDFIdentifiers.RESOURCE, referenceUrl);
					if (referenceName != null) {
						fXml.addAttribute(urlAttr, OSLCIdentifiers.LABEL, referenceName);
					}
					fXml.startElement(fAttributeFacade.getNamespace(pubLinkId),
							pubLinkId.getStringIdentifier(),
							urlAttr);
					fXml.endElement(fAttributeFacade.getNamespace(pubLinkId),
								pubLinkId.getStringIdentifier());
					}
				}
			if (curReferences.size() > 1) {
				fXml.endElement(fAttributeFacade.getNamespace(pubLinkId),
						pubLinkId.getStringIdentifier());
			}
		}
	}

	/**
	 * Returns the first template variable whose type maps to an internal identifier equal to the
	 * attribute's type string. It returns null when the template has no variables or none matches.
	 * Each variable is cast to IAttributeVariable without a check.
	 */
	private IAttributeVariable findAttributeVariable(IAttribute attr) {
		if (!fTemplate.hasVariables()) {
			return null;
		}
		String attrType = attr.getAttributeType();
		for (Object variable : fTemplate.getVariables()) {
			IAttributeVariable curVar = (IAttributeVariable) variable;
			Identifier<IAttributeType> varType = fAttributeFacade.getInternalIdentifier(curVar.getType());
			if (varType != null && attrType.equals(varType.getStringIdentifier())) {
				return curVar;
			}
		}
		return null;
	}
	
	/**
	 * Writes an empty element named by the attribute's public identifier, with the variable's
	 * declaration as its rdf:resource. Nothing is written when the attribute has no public
	 * identifier.
	 */
	private void renderAttributeVariable(IAttribute attr, IAttributeVariable var) {
		AttributesImpl rdfResource = fXml.createAttribute(RDFIdentifiers.RESOURCE, var.getDeclaration());
		Identifier<IPublicItem> pubAttrId = fAttributeFacade.getPublicIdentifier(
				IdentifierMapping.createInternalAttributeIdentifier(attr));
		if (pubAttrId != null) {
			fXml.startElement(fAttributeFacade.getNamespace(pubAttrId),
					pubAttrId.getStringIdentifier(),
					rdfResource);
			fXml.endElement(fAttributeFacade.getNamespace(pubAttrId),
						pubAttrId.getStringIdentifier());
		}
	}


	/**
	 * When the facade has no public identifier, one is built in the change request namespace from
	 * the internal identifier string. For a multi-valued attribute the value is cast to a
	 * Collection and written as a wrapper with one same-named child per element. Elements whose
	 * public value is null are dropped, and a single value whose public value is null writes
	 * nothing.
	 */
	private void renderAttribute(IAttribute attribute, Identifier<IAttribute> attrId, Object value) throws TeamRepositoryException {
		Identifier<IPublicAttribute> pubAttrId = fAttributeFacade.getPublicIdentifier(attrId);
		if (pubAttrId == null) {
			pubAttrId = IdentifierMapping.createPublicAttributeIdentifier(ITemplateTypeIdentifiers.CHANGE_REQUEST, attrId.getStringIdentifier());
		}
		if (pubAttrId != null) {
			if (fAttributeFacade.isMultiValueAttribute(attrId)) {

				fXml.startElement(fAttributeFacade.getNamespace(pubAttrId),
						pubAttrId.getStringIdentifier());

				Iterator<?> it = ((Collection<?>) value).iterator();
				while (it.hasNext()) {
					Object curIntValue = it.next();

					String curPubValue = fAttributeFacade.getPublicValue(attrId, curIntValue);
					if (curPubValue != null) {
						renderAttributeValue(curIntValue, pubAttrId, curPubValue);
					}
				}
				fXml.endElement(fAttributeFacade.getNamespace(pubAttrId),
						pubAttrId.getStringIdentifier());
			} else {
				String pubValue = fAttributeFacade.getPublicValue(attrId, value);
				if (pubValue != null) {
					renderAttributeValue(value, pubAttrId, pubValue);
				}
			}
		}
	}

	/**
	 * The choice between forms depends on the internal value, not the public string. An item
	 * handle becomes an empty element whose rdf:resource is the public value; any other value
	 * becomes the element's text.
	 */
	private void renderAttributeValue(Object value,
			Identifier<IPublicAttribute> pubAttrId, String pubValue) {
		if (value instanceof IItemHandle) {
			Attributes resourceAttr = fXml.createAttribute(RDFIdentifiers.RESOURCE, pubValue);
			fXml.startElement(fAttributeFacade.getNamespace(pubAttrId),
						pubAttrId.getStringIdentifier(), resourceAttr);
		} else {
			fXml.startElement(fAttributeFacade.getNamespace(pubAttrId),
						pubAttrId.getStringIdentifier());
			fXml.characters(pubValue);
		}
		fXml.endElement(fAttributeFacade.getNamespace(pubAttrId),
				pubAttrId.getStringIdentifier());
	}

	/**
	 * Collects the full attribute list for an item: the built-in attributes of its project area,
	 * then its custom attributes, all resolved to full state.
	 */
	private IAttribute[] getAttributes(IWorkItem item, IWorkItemCommon common, IProgressMonitor monitor) throws TeamRepositoryException {
		final List<IAttribute> result = new ArrayList<IAttribute>();
		result.addAll(resolveHandles(common.findBuiltInAttributes(item.getProjectArea(), monitor)));
		result.addAll(resolveHandles(item.getCustomAttributes()));
		return result.toArray(new IAttribute[result.size()]);
	}

	/**
	 * Handles that already have full state are cast and used directly. Every other handle is
	 * fetched completely from the repository service one at a time, so each unresolved handle
	 * costs a separate fetch.
	 */
	private List<IAttribute> resolveHandles(List<IAttributeHandle> handles) throws TeamRepositoryException {
		final List<IAttribute> result = new ArrayList<IAttribute>();
		for (IAttributeHandle cur : handles) {
			if (cur.hasFullState()) {
				result.add((IAttribute) cur);
			} else {
				result.add((IAttribute) fRepositoryService.fetchItem(cur, IRepositoryItemService.COMPLETE));
			}
		}
		return result;
	}

	/**
	 * True only for a non-null string of length one or more; a string of only spaces still counts
	 * as valid.
	 */
	private boolean isValidString(String str) {
		if (str == null || str.length() <= 0) {
			return false;
		}
		return true;
	}
	

	/**
	 * This representation supplies no URL, ETag or last-modified time; all three of these methods
	 * return null.
	 */
	public String getRepresentationURL() {
		return null;
	}
	
	public String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * Returns -1 as the max age instead of a caching lifetime.
	 */
	public int getMaxAge() throws TeamRepositoryException, BadRequestException {
		return -1;
	}

	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}

}
