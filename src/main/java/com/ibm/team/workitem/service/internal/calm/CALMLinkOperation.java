package com.ibm.team.workitem.service.internal.calm;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.calm.CALMLinkType;

import java.util.ArrayList;
import java.util.List;

/**
 * A CALM Link to be persisted.
 * 
 */
public abstract class CALMLinkOperation{
    private final HttpAccess fHttpAccess;
    private final Endpoint fLinkSource;
    private final Endpoint fLinkTarget;
    /**
     * Null until loadExistingState succeeds. The write and revert methods treat null as "do
     * nothing".
     */
    private List<Endpoint> fExistingLinks;

    private boolean fIsAdd;
    
    public static class Endpoint {
        private final String fResource;
        private final String fLabel;

        public Endpoint(String resource, String label) {
            fResource = resource;
            fLabel = label;
        }

        public String getResource() {
            return fResource;
        }

        public String getLabel() {
            return fLabel;
        }
    }
    
    /**
     * Create a Link Operation from the given parameters.
     * @param linkType
     * @param linkSource
     * @param linkTarget
     * @param add If true add a link, else remove it.
     * @param httpAccess
     * @return
     */
    public static CALMLinkOperation create(CALMLinkType linkType, Endpoint linkSource, Endpoint linkTarget,
            boolean add, HttpAccess httpAccess) {
        // Chooses the subclass from the link type's project link name. Only the three names below
        // are accepted; any other name throws.
        String projectLinkName = linkType.getProjectLinkName();
        if (projectLinkName.equals("related-to"))
            return new CMCALMLinkOperation(linkSource, linkTarget, add, httpAccess);
        if (projectLinkName.equals("implements")) {
            return new RMCALMLinkOperation(linkSource, linkTarget, add, httpAccess);
        }
        if (projectLinkName.equals("tested-by")) {
            return new QMCALMLinkOperation(linkSource, linkTarget, add, httpAccess);
        }
        throw new IllegalArgumentException(Messages.getClientString("CALMLinkOperation.UNKNOWN_TYPE")); //$NON-NLS-1$
    }
    
    public CALMLinkOperation(Endpoint linkSource, Endpoint linkTarget, boolean add, HttpAccess httpAccess) {
        fHttpAccess = httpAccess;
        fLinkSource = linkSource;
        fLinkTarget = linkTarget;
        fIsAdd = add;
    }
    
    public HttpAccess getHttpAccess() {
        return fHttpAccess;
    }
    /**
     * 
     * @return the label of the source of the link
     */
    public String getSourceName() {
        return fLinkSource.getLabel();
    }
    
    /**
     * 
     * @return the url of the source of the link.
     */
    public String getSourceURL() {
        return fLinkSource.getResource();
    }
    
    /**
     * 
     * @return the label of the target of the link
     */
    public String getTargetName() {
        return fLinkTarget.getLabel();
    }
    
    /**
     * 
     * @return the url of the target of the link.
     */
    public String getTargetURL() {
        return fLinkTarget.getResource();
    }
    
    public boolean isAdd() {
        return fIsAdd;
    }
    
    /**
     * Load the current state of the link. (Will make a HTTP GET request)
     * 
     * @throws TeamRepositoryException
     */
    public void loadExistingState() throws TeamRepositoryException {
        fExistingLinks = loadExistingLinks();
    }
    
    /**
     * Write the changes to the link. (Will make a HTTP PUT request)
     * 
     * <p>{@link #loadExistingState()} must be called previously before this can be called.
     * @throws TeamRepositoryException
     */
    public void writeModications() throws TeamRepositoryException{
        // Without a prior successful load there is nothing to merge with, so the call quietly does
        // nothing instead of overwriting the remote links.
        if (fExistingLinks == null) {
            return;
        }
        
        List<Endpoint> newLinks = new ArrayList<Endpoint>(fExistingLinks);
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited. Every entry whose URL equals the target is dropped, so duplicates collapse.
        for (int i=newLinks.size()-1; i>=0; i--) {
                Endpoint curr = newLinks.get(i);
                if (getTargetURL().equals(curr.getResource())){
                    newLinks.remove(i);
                }
        }
        // A remove leaves the target out entirely. An add appends it once, at the end, even if it
        // was present before, so repeating the same add never duplicates it.
        if (fIsAdd) {
            newLinks.add(fLinkTarget);
        }
        
        storeLinks(newLinks);
    }
    
    
    /**
     * Restore the previously loaded links. (Will make a HTTP PUT request)
     * 
     * <p>{@link #loadExistingState()} must be called previously before this can be called.
     * @throws TeamRepositoryException
     */
    public void revertModications() throws TeamRepositoryException{
        // Writes back exactly the list captured by the last load. Changes made remotely since then
        // are overwritten, and nothing happens if no load occurred.
        if (fExistingLinks == null) {
            return;
        }
        storeLinks(fExistingLinks);
    }

    protected abstract List<Endpoint> loadExistingLinks() throws TeamRepositoryException; 

    protected abstract void storeLinks(List<Endpoint> newLinks) throws TeamRepositoryException; 
}
