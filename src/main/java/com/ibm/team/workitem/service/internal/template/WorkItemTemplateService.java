/*
 * Serves work item templates for a project area. Each public method checks its arguments, builds a
 * fresh template store over the fully fetched project area, and then reads, adds or deletes
 * templates through that store. Templates are kept as XML. XMLTemplateParser turns stored or
 * imported XML into template handles or work item descriptors, and XMLTemplateRepresentation turns
 * a deserialized descriptor back into XML. Results cross the service boundary as flat Object
 * arrays built by WorkItemTemplateSerializable, and this class holds no fields of its own.
 */
package com.ibm.team.workitem.service.internal.template;

import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IWorkItemTemplateService;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateDescriptor;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateSerializable;
import com.ibm.team.workitem.service.internal.template.xml.XMLTemplateParser;
import com.ibm.team.workitem.common.template.IWorkItemDescriptor;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.template.xml.XMLTemplateRepresentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Implements the service that deals with work item templates. For more information please consult the documentation on {@link IWorkItemTemplateService}. The service
 * stores the templates in the process specification of the project area.
 * 
 */
public class WorkItemTemplateService extends AbstractService implements IWorkItemTemplateService {
    
    /**
     * The store works out an identifier that fits the templates the project area already holds.
     */
    public String createTemplateIdentifier(IProjectAreaHandle project) throws TeamRepositoryException {
        Assert.isNotNull(project);
        final IWorkItemTemplateStore store = createStorage(project);            
        return store.getValidTemplateIdentifier();
    }
    
    /**
     * The descriptor arrives as a serialized Object array and is rebuilt into a
     * WorkItemTemplateDescriptor before anything else is done with it.
     */
    public void createTemplate(Object[] templateDescriptor) throws TeamRepositoryException {
        Assert.isNotNull(templateDescriptor);

        WorkItemTemplateDescriptor desc = WorkItemTemplateSerializable.deserializeTemplateDescriptor(templateDescriptor);

        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

        WorkItemTemplate template = new WorkItemTemplate(desc);
        // The XML content is generated from the descriptor's work items once the owner is set on
        // the template, so that it holds the owner. The stored content therefore always comes from
        // this representation and never from the caller.
        template.setOwner(getAuthenticatedContributor());
        String xmlContent = new XMLTemplateRepresentation(template, desc.getWorkItems(), itemService, (IWorkItemCommon) getService(IWorkItemServer.class)).getXML();
        template.setContent(xmlContent);

        // The store comes from the project area recorded in the deserialized descriptor, because
        // this method takes no project handle.
        IWorkItemTemplateStore store = createStorage(template.getProjectArea());            
        // Passes false as the overwrite flag, the same flag that importTemplate2 lets its callers
        // choose.
        store.addTemplate(template, false);
    }
    
    public String[] getAvailableTemplates(IProjectAreaHandle project) throws TeamRepositoryException {
        Assert.isNotNull(project);

        IWorkItemTemplateStore store = createStorage(project);            
        Set<String> templateIdentifiers = store.getTemplateIdentifiers();      
        return templateIdentifiers.toArray(new String[templateIdentifiers.size()]);        
    }

    /**
     * Each handle is serialized to its own Object array, and all of these are joined into one flat
     * array. For example, two handles of three elements each give six elements, so a caller must
     * know the per-handle length to split the result.
     */
    public Object[] getAvailableTemplates2(IProjectAreaHandle project) throws TeamRepositoryException {
        Assert.isNotNull(project);        

        IWorkItemTemplateStore store = createStorage(project);            
        Set<IWorkItemTemplateHandle> handles = store.getAvailableTemplates();
        List<Object> serialzedList = new ArrayList<Object>();
        for(Iterator<IWorkItemTemplateHandle> iterator = handles.iterator(); iterator.hasNext();) {
            IWorkItemTemplateHandle cur = iterator.next();
            Object[] curRep = WorkItemTemplateSerializable.serializeTemplateHandle(cur);
            serialzedList.addAll(Arrays.asList(curRep));
        }
        return serialzedList.toArray(new Object[serialzedList.size()]);
    }
    
    public Object[] getTemplate(String templateIdentifier, IProjectAreaHandle project) throws TeamRepositoryException {
        assertValidString(templateIdentifier);
        Assert.isNotNull(project); 
        
        final IWorkItemTemplateStore store = createStorage(project);
        String tmplXML = store.loadTemplate(templateIdentifier);
        // An unknown identifier gives an empty array rather than an exception, so callers test for
        // length zero.
        if (tmplXML == null) {
            return new Object[0];
        }
        XMLTemplateParser parser = new XMLTemplateParser(project, (IWorkItemCommon) getService(IWorkItemServer.class));
        IWorkItemTemplateHandle template = parser.parseTemplate(tmplXML);
        
        return WorkItemTemplateSerializable.serializeTemplateHandle(template);
    }
    
    /**
     * Returns the stored XML unparsed. Like the lookup in getTemplate, the value can be null when
     * the store has no such template.
     */
    public String resolveTemplate(String templateIdentifier, IProjectAreaHandle project) throws TeamRepositoryException {
    	assertValidString(templateIdentifier);
    	Assert.isNotNull(project);
    	
    	final IWorkItemTemplateStore store = createStorage(project);    	
    	return store.loadTemplate(templateIdentifier);
    }    
    
	public int[] instantiateTemplate(final String templateIdentifier, final String[] variables, final IProjectAreaHandle project) throws TeamRepositoryException {
        assertValidString(templateIdentifier);
        Assert.isNotNull(variables);
        Assert.isNotNull(project);        
        
        final IWorkItemTemplateStore store = createStorage(project);
        final String tmplXML = store.loadTemplate(templateIdentifier);
        // Work items are created only when the template exists. Otherwise no transaction is
        // started and the empty array at the end is returned.
        if (tmplXML != null) {
            return runInTransaction(false, new ITransactionRunnable<int[]>() {
                public int[] run() throws TeamRepositoryException { 
                    IWorkItemServer itemServer = (IWorkItemServer) getService(IWorkItemServer.class);
                    // The XML is parsed inside the transaction, so descriptor parsing and work
                    // item creation run as one unit.
                    List<IWorkItemDescriptor> descs = new XMLTemplateParser(project, itemServer).parseWorkItemDescriptors(tmplXML);
                    WorkItemCreator creator = new WorkItemCreator(itemServer, (ILocationService) getService(ILocationService.class), 
                            ((IFoundationServerService)getService(IFoundationServerService.class)).getServerLabelProvider());
                    // The caller's variables go to the creator together with the descriptors, and
                    // the creator's int array is returned unchanged.
                    return creator.create(descs, variables, project);
                }
            });
        }
        return new int[0];
	}

    /**
     * Never overwrites, because it always passes false to importTemplate2.
     */
    public void importTemplate(String xmlContent, IProjectAreaHandle project) throws TeamRepositoryException {
        importTemplate2(xmlContent, false, project);
    }
    
    public void importTemplate2(String xmlContent, boolean overwrite, IProjectAreaHandle project) throws TeamRepositoryException {
        assertValidString(xmlContent);
        Assert.isNotNull(project);
        XMLTemplateParser parser = new XMLTemplateParser(project, (IWorkItemCommon)getService(IWorkItemServer.class));
        IWorkItemTemplate template = parser.parseTemplate(xmlContent);            
        // The target store comes from the project area named in the parsed XML, not from the
        // project argument, which only configures the parser. XML naming another area is therefore
        // stored in that area.
        IWorkItemTemplateStore store = createStorage(template.getProjectArea());    
        store.addTemplate(template, overwrite);    	
    }
    
    public void removeTemplate(String templateIdentifier, IProjectAreaHandle project) throws TeamRepositoryException {
        assertValidString(templateIdentifier);
        Assert.isNotNull(project);
        
        final IWorkItemTemplateStore store = createStorage(project);
        store.deleteTemplate(templateIdentifier);        
    }    
	
	/**
	 * The project area is fetched complete on every call, so each store reflects the area as it is
	 * at that moment, and no store is shared between calls.
	 */
	private IWorkItemTemplateStore createStorage(IProjectAreaHandle project) throws TeamRepositoryException {    		
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);    	
        return new TemplateProcessSpecificationStore((IProjectArea) repoService.fetchItem(project, IRepositoryItemService.COMPLETE), 
        		(IProcessServerService) getService(IProcessServerService.class), (IContentService) getService(IContentService.class),
        		(IWorkItemCommon) getService(IWorkItemServer.class)); 	
	}
	    
    /**
     * Null and empty strings both fail with Eclipse's AssertionFailedException before any service
     * is touched.
     */
    private void assertValidString(String s) {
        Assert.isNotNull(s);
        Assert.isTrue(s.length() > 0);
    }
}
