package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.text.HTMLHandler;
import com.ibm.team.foundation.common.text.XMLConverter;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.linkdetection.MailLinkDetector;
import com.ibm.team.workitem.common.internal.linkdetection.SimpleWorkItemLinkDetectorContextProvider;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IAuditableServer;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Save participant that keeps a work item's mentioned references in step with the links in its
 * summary, description and comments, adding new ones and removing ones no longer mentioned.
 */
public class MentionedReferencesUpdater extends WorkItemSaveParticipant {

	/**
	 * Checked against the UTF-8 byte count, so a URI of 1000 characters with non-ASCII text can
	 * exceed it.
	 */
	private static final long MAX_REFERENCE_URI_LENGTH = 1000;  // maximum length of a reference URI in bytes
	private static final long MAX_REFERENCE_COMMENT_LENGTH = 250;  // labels are shortened to 250 chars

	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	/**
	 * List of link detectors that we don't want
	 */
	private static final List<String> DETECTORS_BLACKLIST = Arrays.asList(
										"com.ibm.team.workitem.java.common.internal.linkdetection.JavaStackTraceDetector", //$NON-NLS-1$
										"com.ibm.team.workitem.java.common.internal.linkdetection.JavaExceptionStackTraceDetector", //$NON-NLS-1$
										"com.ibm.team.workitem.java.common.internal.linkdetection.JavaLockStackTraceDetector", //$NON-NLS-1$
										"com.ibm.team.workitem.java.common.internal.linkdetection.JavaNativeStackTraceDetector"); //$NON-NLS-1$

	@Override
	public List<IStatus> handleNotifySave(ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {

		updateReferences(saveOperationParameter, null);

		// One OK status per save parameter, including ones that are not work items and were
		// skipped.
		IStatus[] statii = new IStatus[saveOperationParameter.getSaveParameters().size()];
		Arrays.fill(statii, Status.OK_STATUS);
		return Arrays.asList(statii);
	}

	private void updateReferences(ISaveOperationParameter saveOperationParameter, final IProgressMonitor monitor) throws TeamRepositoryException
	{
		LinkDetector detector = TextLinkDetectorManager.getDefault().createLinkDetector(true);

		// remove unwanted link detectors
		List<TextLinkDetector> detectors = detector.getTextLinkDetectors();
		// Mail links and the listed stack-trace detectors are removed so that mail addresses and
		// stack traces are not turned into mentioned references.
		for (TextLinkDetector current : detectors) {
			if (current instanceof MailLinkDetector) {
				detector.removeTextLinkDetector(current);
				continue;
			}
			if (DETECTORS_BLACKLIST.contains(current.getClass().getName())) {
				detector.removeTextLinkDetector(current);
			}
		}


		for (ISaveParameter saveParameter : saveOperationParameter.getSaveParameters()) {

			// Only work items are scanned; other saved auditables keep their references untouched.
			if (!(saveParameter.getNewState() instanceof IWorkItem)) continue;

			IAuditableCommon auditableCommon = saveOperationParameter.getAuditableCommon();
			IWorkItem workItem = (IWorkItem) saveParameter.getNewState();

			// only the project area is given as context, no work item id resolver
			detector.setContext(new SimpleWorkItemLinkDetectorContextProvider(null, workItem.getProjectArea()));

			// collect unique references of the whole work item
			Set<URI> seen = new HashSet<URI>();
			List<IReference> references = new ArrayList<IReference>();

			// references from summary, description and comments
			references.addAll(createReferences(auditableCommon, workItem.getHTMLSummary(), detector, seen, null));
			references.addAll(createReferences(auditableCommon, workItem.getHTMLDescription(), detector, seen, null));
			for (IComment comment: workItem.getComments().getContents())
				references.addAll(createReferences(auditableCommon, comment.getHTMLContent(), detector, seen, null));

			// Copied so the two loops below can track what is stored without reading back the live
			// reference set.
			List<IReference> existingReferences = new ArrayList<IReference>(saveParameter.getNewReferences().getReferences(Utils.MENTIONED_TARGET_END_POINT));

			// delete all existing references if no longer referenced
			for(IReference reference : new ArrayList<IReference>(existingReferences))
			{
				if(contains(references, reference) == false)
				{
					saveParameter.getNewReferences().remove(reference);
					existingReferences.remove(reference);
				}
			}

			//only add references that aren't already stored
			for(IReference reference : references)
			{
				// Comparison ignores the comment, so a changed label alone neither adds nor
				// replaces a reference.
				if(contains(existingReferences, reference) == false)
				{
					saveParameter.getNewReferences().add(Utils.MENTIONED_TARGET_END_POINT, reference);
					existingReferences.add(reference);
				}
			}
		}

		// Disposed after all save parameters, since one detector is reused for every work item.
		detector.dispose();
	}

	/**
	 * Drops a single trailing slash so "host/app/" and "host/app" compare equal; null passes
	 * through.
	 */
	private static String noSlash(String s)
	{
		if (s != null && s.endsWith("/")) return s.substring(0, s.length() - 1); //$NON-NLS-1$
		return s;
	}

	/**
	 * Collects references from anchor tags first, then from detector matches in the text; both
	 * share the seen set.
	 */
	private List<IReference> createReferences(final IAuditableCommon auditableCommon, XMLString xmlString, LinkDetector detector, final Set<URI> seen, final IProgressMonitor monitor) throws TeamRepositoryException
	{
		final List<IReference> references = new ArrayList<IReference>();

		// removes the synthetic content
		XMLString xmlWithoutSyntheticTags = Utils.removeSyntheticContent(xmlString);

		// first gather all referencing URIs from <a> tags
		try {
			XMLConverter.parseHTML(xmlWithoutSyntheticTags, new HTMLHandler() {

				private URI fReference;
				private StringBuilder fLabel;

				public void beginReference(CharSequence reference) {
					try {
						// An href that is not a valid URI leaves fReference null, so the anchor
						// and its label are ignored.
						fReference = new URI(reference.toString());
						fLabel = new StringBuilder();
					} catch (URISyntaxException e) {
						// ignore
					}
				};


				public void text(CharSequence text) {
					if (fLabel != null) {
						fLabel.append(text.toString());
					}
				};


				public void endReference() {
					if (fReference != null) {
						try {
							boolean referenceCreated = false;
							Location location = null;
							try {
								// Any failure to parse a location means the URI is treated like an
								// external link.
								location = Location.location(fReference);
							} catch (IllegalArgumentException e) {
								// ignore, we only want locations that we can handle
							} catch (IllegalStateException e) {
							} catch (TeamRepositoryException e) {
							}

							if (location == null) {
								// no location, probably external, so keep that as is
								IURIReference reference = createReferenceFromURI(fReference, fLabel.toString());
								if (reference != null) {
									references.add(reference);
									referenceCreated = true;
								}
							} else if (location.isAbsolute()) {
								// compare repo URI to our own if that is absolute
								String referencedRepo = noSlash(location.getRepoUri());
								String selfRepo = noSlash(auditableCommon.getRepositoryURI());
								String publicRepo = noSlash(auditableCommon.getPublicRepositoryURI());
								// Links to this repository under either its own or its public URI
								// count as local and go on to item resolution.
								if (! (referencedRepo.equals(selfRepo) || referencedRepo.equals(publicRepo))) {
									// external repo, so keep that as is
									IURIReference reference = createReferenceFromURI(fReference, fLabel.toString());
									if (reference != null) {
										references.add(reference);
										referenceCreated = true;
									}
								}
							}

							// Local links and absolute links to this repository reach here; URIs
							// whose external reference was rejected for length also fall through.
							if (!referenceCreated) {
								// a reference that has a location but that location is ours
								IReference reference = createReference(auditableCommon, fReference, fLabel.toString(), seen, monitor);
								if (reference != null) {
									references.add(reference);
								}
							}
						} catch (TeamRepositoryException x) {
							// The handler cannot throw checked exceptions, so the exception is
							// wrapped and unwrapped again below.
							throw new RuntimeException(x);
						} finally {
							fReference = null;
							fLabel = null;
						}
					}
				};
			});
		} catch (RuntimeException x) {
			// Restores the checked exception from endReference; other runtime exceptions pass on
			// unchanged.
			if (x.getCause() instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) x.getCause();
			}
			throw x;
		}

		// now add references gathered by link detectors
		List<DetectedTextLink> directMatches = detector.match(xmlWithoutSyntheticTags); // match against the text content in the XML string
		for(DetectedTextLink match : directMatches) {
			for(URI uri : match.createURIs())
			{
				int begin = match.getOffset();
				int end = begin + match.getLength();
				int contentLength = xmlWithoutSyntheticTags.getXMLText().length();
				String label= null;
				// An offset range outside the text or reversed yields no label, and the URI string
				// is used instead.
				if (begin >=0 && end <= contentLength && begin <=end)
					label = xmlWithoutSyntheticTags.getXMLText().substring(begin,end);
				if (label == null || label.length() == 0) {
					label=uri.toString();
				} else {
					// The matched span is XML text, so it is converted to plain text to drop
					// markup and entities from the label.
					label = XMLString.createFromXMLText(label).getPlainText();
				}

				IReference reference = createReference(auditableCommon, uri, label, seen, monitor);
				if (reference != null) {
					references.add(reference);
				}
			}
		}

		return references;
	}

	/**
	 * Returns null for a URI already seen, an unresolvable item, or a URI over the length limit;
	 * the URI is marked seen even when no reference results.
	 */
	private IReference createReference(IAuditableCommon auditableCommon, URI uri, String label, Set<URI> seen, IProgressMonitor monitor) throws TeamRepositoryException {

		if (seen.contains(uri)) {
			return null;
		}
		seen.add(uri);

		Location location = null;
		try {
			try {
				location = Location.location(uri);
			} catch (IllegalArgumentException e) {
				// ignore, we only want locations that we can handle
			} catch (IllegalStateException e) {
			} catch (TeamRepositoryException e) {
			}

			// plain external links, will always become references (if maximum length is ok)
			if (location == null) {
				return createReferenceFromURI(uri, label);
			}

			// locations without an item type only become references if absolute
			if (location.getItemType() == null) {
				if (location.isAbsolute()) {
					return createReferenceFromURI(uri, label);
				}
				return null;
			}

			// absolute links to other repositories are kept as URI references
			if (location.isAbsolute()) {
				String referencedRepo = noSlash(location.getRepoUri());
				String selfRepo = noSlash(auditableCommon.getRepositoryURI());
				String publicRepo = noSlash(auditableCommon.getPublicRepositoryURI());
				if (! (referencedRepo.equals(selfRepo) || referencedRepo.equals(publicRepo))) {
					// external repo, so keep that as is
					return createReferenceFromURI(uri, label);
				}
			}


			// valid location of the current repo, so if we find it quickly, we can create item references
			IItemHandle referencedItem = location.getItemHandle();

			// Named locations carry no item id, so cached auditables are searched by their id
			// property before a server lookup.
			if (referencedItem == null && location.isNamed()) {
				// maybe we can find the item in the cached auditables by comparing names
				String namedId = location.getNamedId();
				String prop = ((ItemType) location.getItemType()).idPropertyName();
				if (namedId != null && !"".equals(namedId) && prop != null && !"".equals(prop)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					List<IAuditable> cachedAuditables = auditableCommon.findAllCachedAuditables(ItemProfile.createProfile(location.getItemType(), prop));
					for (IAuditable auditable : cachedAuditables) {
						Object id = PropertyUtil.get(auditable, prop);
						if (id != null && namedId.equals(id.toString())) {
							referencedItem = auditable.getItemHandle();
							break;
						}
					}
				}
			}

			if (referencedItem == null) {
				try {
					IAuditable auditable = auditableCommon.resolveAuditableByLocation(location, ItemProfile.createProfile(location.getItemType()), monitor);
					referencedItem = auditable.getItemHandle();
				} catch (PermissionDeniedException x) {
					// Without read permission the handle is still built from the location, giving
					// an item reference with the label instead of a work item or attachment
					// reference.
					referencedItem = ((IAuditableServer) auditableCommon).resolveHandleFromLocation(location);
					return createReferenceToItem(referencedItem, label);
				} catch (TeamRepositoryException x) {
					// can't resolve by location and it isn't a reference to an IContributor or any work item object, so it can be a reference to something else,
					// which is fully handled
					IItemType type = location.getItemType();
					// Failing contributors, work items and attachments yield no reference; other
					// item types fall back to a URI reference.
					if (!IContributor.ITEM_TYPE.equals(type) && !IWorkItem.ITEM_TYPE.equals(type) && !IAttachment.ITEM_TYPE.equals(type) ) {
						return createReferenceFromURI(uri, label);
					}
					return null;
				}
			}

			// the origin is not set
			if(referencedItem != null && referencedItem.getOrigin() == null)
			{
				// add origin to handle

				((ItemHandle)referencedItem).setOrigin(auditableCommon.getOrigin());
			}

			IItemReference newReference = null;
			
			if (referencedItem instanceof IWorkItemHandle) {
				IWorkItem wi = auditableCommon.resolveAuditable((IWorkItemHandle) referencedItem, IWorkItem.SMALL_PROFILE, monitor);
				newReference = WorkItemLinkTypes.createWorkItemReference(wi);

				return newReference;
			}

			// create work item to attachment reference
			if( referencedItem instanceof IAttachmentHandle ) {
				IAttachment attachment = auditableCommon.resolveAuditable((IAttachmentHandle)referencedItem, IAttachment.SMALL_PROFILE, monitor);
				newReference = WorkItemLinkTypes.createAttachmentReference(attachment);

				return newReference;
			}
			else if (referencedItem != null) {
				newReference = createReferenceToItem(referencedItem, label);
			}

			return newReference;
		} catch (ItemNotFoundException e) {
			// unresolvable items don't become references
		} catch (PermissionDeniedException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		}
		return null;

	}

	/**
	 * Labels are cut to MAX_REFERENCE_COMMENT_LENGTH characters; a null label is passed on as is.
	 */
	private IItemReference createReferenceToItem(IItemHandle referencedItem, String label) {
		if (label != null) {
			label= Utils.shorten(label, (int) MAX_REFERENCE_COMMENT_LENGTH);
		}
		return IReferenceFactory.INSTANCE.createReferenceToItem(referencedItem, label);
	}


	private boolean contains(List<IReference> references, IReference reference)
	{
		if (find(references, reference) != null) {
			return true;
		}
		return false;
	}


	private IReference find(List<IReference> references, IReference reference)
	{
		for(IReference currentReference : references)
		{
			// Equality ignores the comment, so references differing only in label count as the
			// same.
			if(currentReference.sameDetailsExcludingCommentAs(reference))
			{
				return currentReference;
			}
		}

		return null;
	}

	/**
	 * Returns null when the URI exceeds MAX_REFERENCE_URI_LENGTH UTF-8 bytes; the label is
	 * shortened as for item references.
	 */
	private IURIReference createReferenceFromURI(URI uri, String label) {
		try {
			if ( uri != null && uri.toString().getBytes(UTF_8).length > MAX_REFERENCE_URI_LENGTH) {
				// don't create a reference URI that is too long
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			//this will never happen since UTF-8 is built in into Java
		}
		if (label != null) {
			label= Utils.shorten(label, (int) MAX_REFERENCE_COMMENT_LENGTH);
		}
		return IReferenceFactory.INSTANCE.createReferenceFromURI(uri, label);
	}
}
