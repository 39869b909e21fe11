/*
 * Finds elements in a process container's compiled process specification by configuration data id
 * and element name, and reads key/value properties from such elements. The first lookup reads the
 * compiled specification XML from the container's process data through the content service and
 * keeps the text in fCache. It then parses the text into a model kept in fProcessSpec, which later
 * lookups reuse. Read or parse failures are logged and leave the model unset, so that lookup
 * returns an empty list and the next one tries again. findChildren and findProperies work on
 * elements the caller already holds and do not touch this cached state.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.ModelParsingException;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.service.migration.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("restriction")
public class ConfigurationElementResolver {
	
	
	/**
	 * Holds the decoded specification text once fetched; because it is public, a value set here
	 * beforehand is used instead of fetching from the content service.
	 */
	public String fCache; 
	
	private final IContentService fService;
	private final IProcessContainer fContainer;

	public ConfigurationElementResolver(IProcessContainer container, IContentService service) {
		this.fContainer = container;
		this.fService = service;
	}
	

	/**
	 * Stays null until a parse succeeds, which is what makes initialize retry after a failure.
	 */
	private ProcessSpecificationModel fProcessSpec;
	
	
	/**
	 * Searches only the direct children of each matching configuration data element.
	 */
	public List<AbstractElement> findElements(String configurationDataId, String elementName) {
		return findElements(configurationDataId, elementName, false);
	}
	
	/**
	 * Collects matches from every configuration data element with the given id, so several such
	 * elements all contribute. Returns an empty list when the model, project configuration or its
	 * data section is missing.
	 */
	public List<AbstractElement> findElements(String configurationDataId, String elementName, boolean recursive) {
		initialize();
		List<AbstractElement> result = new ArrayList<AbstractElement>();
		if(fProcessSpec != null && fProcessSpec.getProjectConfiguration() != null && fProcessSpec.getProjectConfiguration().getData() != null){
			List<?> configDataElems = fProcessSpec.getProjectConfiguration().getData().getChildElements();
			for (Object cur : configDataElems) {
				if(cur instanceof ConfigurationDataElement){
					ConfigurationDataElement curData = (ConfigurationDataElement) cur;
					if(curData.getId().equals(configurationDataId)){
						findChildElements(elementName, result, curData.getChildElements(), recursive);
					}
				}
			}
			
			return result;
		}
		return result;
	}
	
	/**
	 * Get the childElements that are "abstract elements" and whose name is targetElementName
	 * @param targetElementName
	 * @param result
	 * @param childElements
	 * @param recursive
	 */
	
	private void findChildElements(String targetElementName, List<AbstractElement> result, List<?> childElements, boolean recursive){
		// Children that are not abstract elements are skipped along with their subtrees. In
		// recursive mode matching elements are also searched, giving depth-first order with each
		// match before its own nested matches.
		for (Object curChild : childElements) {
			if(curChild instanceof AbstractElement){
				AbstractElement curElem = (AbstractElement) curChild;
				String name = curElem.getName();
				if(targetElementName.equals(name)){
					result.add(curElem);
				}
				if(recursive) 
					findChildElements(targetElementName, result, curElem.getChildElements(), recursive);
				
			}
		}
	}
	
	/**
	 * Gets the children elements of an AbstractElement whose name is elementName
	 * @param parent
	 * @param elementName
	 */
	public List<AbstractElement> findChildren(AbstractElement parent, String elementName){
		List<AbstractElement> result = new ArrayList<AbstractElement>();
		// Only direct children are checked, regardless of nesting depth below them.
		for (Object curChild : parent.getChildElements()) {
			if(curChild instanceof AbstractElement){
				AbstractElement curElem = (AbstractElement) curChild;
				String name = curElem.getName();
				if(elementName.equals(name)){
					result.add(curElem);
				}
			}
		}
		return result;
	}
	
	/**
	 * @param elem
	 * @return map of "key" -> "value" for the children elements of the input elem
	 * The key attribute is used as a key, while the value attribute is used as the value.
	 */
	
	public Map<String, String> findProperies(AbstractElement elem){
		
		// Children without a "key" attribute are skipped, the value may be null when "value" is
		// absent, and a later child with the same key replaces an earlier one.
		Map<String, String> result = new HashMap<String, String>();
		
		List<?> children = elem.getChildElements();
		for (Object cur : children) {
			if(cur instanceof AbstractElement){
				String key = ((AbstractElement) cur).getAttribute("key"); //$NON-NLS-1$
				if(key != null){
					String value = ((AbstractElement) cur).getAttribute("value"); //$NON-NLS-1$
					result.put(key, value);
				}
			}
		}
		
		return result;
	}
	
	private String readProcessSpecification(IProcessContainer container) throws TeamRepositoryException {	
		
		// The content service is contacted only while no text is cached, so after a parse failure
		// a retry re-parses the cached text without fetching it again.
		if(fCache == null){
			Map<String, IContent> procData = container.getProcessData();
			IContent procContent = procData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			fService.retrieveContent(procContent, outStream);
			try {
				// The stored bytes are decoded as UTF-8.
				fCache = outStream.toString("UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException ex) {
				throw new TeamRepositoryException(ex, ex.getLocalizedMessage());
			}
		}
		
		return fCache;

	}
	
	private ProcessSpecificationModel readProcessSpecificationModel(String processSpecification) throws TeamRepositoryException {
		// The anonymous subclass exists only to switch on element offset computation in the model
		// generator.
		ProcessSpecificationModel model = new ProcessSpecificationModel() {	
			@Override
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		// initialize reports errors by returning them; parse errors are rethrown with their line,
		// column and message bound into a localized text.
		Exception ex = model.initialize(processSpecification);
		if (ex != null) {
			if (ex instanceof ModelParsingException) {
				ModelParsingException mpe = (ModelParsingException)ex;
				throw new TeamRepositoryException(NLS.bind(
						Messages.getString("ProcessSpecificationStore.ERROR_ON_MODEL_PARSING"), //$NON-NLS-1$
						new Object[]{mpe.getLineNumber(), mpe.getColumnNumber(), mpe.getMessage()})); 
			} else {
				throw new TeamRepositoryException(ex);
			}
		}
		return model;
	}
	
	private void initialize() {
		// Once a model exists, no further reading or parsing happens.
		if (fProcessSpec != null) return;
		
		try{
			String processSpecDoc = readProcessSpecification(fContainer);
			
			// Null text leaves the model unset, so lookups return empty lists.
			if (processSpecDoc!=null){
				fProcessSpec = readProcessSpecificationModel(processSpecDoc);
				
			}
		}catch (TeamRepositoryException ex){
			// Errors are logged instead of thrown, so callers see empty results rather than an
			// exception.
			WorkItemServicePlugin.getDefault().log("Error elements in accessing process specification.", ex); //$NON-NLS-1$
		}
		
	}
	
	
	
}
