/*
 * Checks a project area's compiled process XML before it is saved, rejecting definitions where the
 * voting attributes have the wrong types or are only half present. The XML is fetched from content
 * storage, decoded, parsed into a process specification model, and then searched one child level
 * at a time. Any problem is raised as a ProcessDataValidationException.
 */
package com.ibm.team.workitem.service.internal.process.validators;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.service.AbstractProcessDataValidator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VotesProcessDataValidator extends AbstractProcessDataValidator {

	/**
	 * Only the new process is checked; the previous process and the changed roles play no part.
	 */
	@Override
	public void validateProcessData(IProjectArea oldProcess,
			IProjectArea newProcess, IRole[] changedRoles)
			throws TeamRepositoryException {
		validate(newProcess);
	}

	private void validate(IProcessContainer process)
			throws TeamRepositoryException {
		Map<String, IContent> newProcessData = process.getProcessData();
		IContent content = newProcessData.get("com.ibm.team.internal.process.40.compiled.xml");
		// Process data without the compiled XML entry passes without checks.
		if (content == null) return; // No process data to validate.
		
		// Create String from content.
		final String xml = createStringFromContent(content);
		
		// Get the model.
		ProcessSpecificationModel model = new ProcessSpecificationModel();
		// initialize reports parse problems by returning the exception rather than throwing it, so
		// it is wrapped and thrown here.
		Exception ex = model.initialize(xml);
		if (ex != null)
			throw new ProcessDataValidationException(ex);
		
		validateModel(model);
	}

	private void validateModel(ProcessSpecificationModel model) throws ProcessDataValidationException {
		ProjectConfigurationElement pce = model.getProjectConfiguration();
		// A model without project configuration or data has nothing to check and is accepted.
		if(pce == null)
			return;
		
		DataElement data = pce.getData();
		if(data == null)
			return;
		
		List<ConfigurationDataElement> configData = Arrays.asList(data.getConfigurationData());
		// Collects every attributeDefinitions element directly under any configuration data
		// element, so definitions from all such blocks are checked together.
		List<ModelElement>attributeDefinitions = findChildElements(configData, "attributeDefinitions");
		
		//Validate that the votes attribute definition is of type integer
		validateAttributeType(attributeDefinitions, "com.ibm.team.workitem.attribute.voting.score", "integer");

		//Validate that the voters attribute definition is of type contributorList
		validateAttributeType(attributeDefinitions, "com.ibm.team.workitem.attribute.voting.upvoters","contributorList");

		//Validate that all categories that have custom attributes have either both or none of the voting attributes
		validateCustomAttributes(findChildElements(configData, "customAttributes"));
	}

	/**
	 * Throws on the first definition with the given id whose type attribute differs from the
	 * expected one. For example, a voting score defined as "smallString" fails because it is not
	 * "integer". If no definition with that id exists, nothing is thrown.
	 */
	private void validateAttributeType(List<ModelElement> attributeDefinitions, String attrName, String expectedAttrType)
			throws ProcessDataValidationException {
		List<ModelElement> attributeDefinitionList = findChildElements(attributeDefinitions, "attributeDefinition", attrName);
		for(ModelElement attributeDefinition:attributeDefinitionList) {
			if(!expectedAttrType.equals(attributeDefinition.getAttribute("type"))) {
				//attribute type was not the expected type
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("VotesProcessDataValidator_WRONG_ATTRIBUTE_TYPE"), attrName, expectedAttrType));
			}
		}
	}

	private void validateCustomAttributes(List<ModelElement> customAttributesList)
			throws ProcessDataValidationException {
		for(ModelElement customAttributes:customAttributesList) {
			List<ModelElement> votesCountAttributeElements = findChildElements(Arrays.asList(customAttributes), "customAttribute", "com.ibm.team.workitem.attribute.voting.score");
			List<ModelElement> votersListAttributeElements = findChildElements(Arrays.asList(customAttributes), "customAttribute", "com.ibm.team.workitem.attribute.voting.upvoters");
			// The XOR throws only when exactly one of the two is present. A category holding the
			// score but not the upvoters list fails, while one holding both or neither passes.
			if(votesCountAttributeElements.isEmpty() ^ votersListAttributeElements.isEmpty()) {
				// The category attribute is only read to name the offending category in the
				// message.
				String workItemCategory = customAttributes.getAttribute("category");
				//Missing correct votes attributes
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("VotesProcessDataValidator_ATTRIBUTE_MISSING"), "com.ibm.team.workitem.attribute.voting.score", "com.ibm.team.workitem.attribute.voting.upvoters", workItemCategory));
			}
		}
	}

	/**
	 * Matches by element name alone; the null id disables the id check.
	 */
	private List<ModelElement> findChildElements(List<? extends ModelElement> elementsToSearch, String elementName) {
		return findChildElements(elementsToSearch, elementName, null);
	}
	
	/**
	 * Searches only the direct children of each given element, not deeper descendants, and keeps
	 * document order.
	 */
	@SuppressWarnings("unchecked")
	private List<ModelElement> findChildElements(List<? extends ModelElement> elementsToSearch, String expectedElementName, String expectedId) {
		ArrayList<ModelElement> result = new ArrayList<ModelElement>();
		for(ModelElement elementToSearch:elementsToSearch) {
			for(ModelElement childElement:(List<ModelElement>)elementToSearch.getChildElements()) {
				addIfMatches(result, expectedElementName, expectedId, childElement);
			}
		}
		return result;
	}

	private void addIfMatches(ArrayList<ModelElement> result, String expectedElementName, String expectedId, ModelElement element) {
		if(expectedElementName.equals(element.getName())) {
			// When an id is required, an element without an id attribute never matches, because
			// equals on a null value is false.
			if(expectedId == null) {
				//elementName matches
				result.add(element);
			} else {
				String attrValue = element.getAttribute("id");
				if (expectedId.equals(attrValue)) {
					// both elementType and expectedId match
					result.add(element);
				}
			}
		}
	}

	protected String createStringFromContent(IContent content)
	throws TeamRepositoryException {
		// The whole content is buffered in memory before it is decoded.
		IContentService cs = (IContentService) getContext().getContentService();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		cs.retrieveContent(content, baos);
		try {
			// Decodes with the encoding recorded on the content itself; an unknown encoding name
			// becomes a validation failure rather than a raw I/O exception.
			return new String(baos.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new ProcessDataValidationException(e);
		}
	}
}
