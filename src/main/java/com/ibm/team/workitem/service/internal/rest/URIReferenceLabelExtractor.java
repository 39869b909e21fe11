/*
 * Decides how a link reference's label is produced: either the comment stored on the reference,
 * or, for URI references, the title loaded through a compact rendering service. createInstance
 * picks the strategy from a flag. getInstance always hands out the shared comment-based extractor.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingRepresentation;
import com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingService;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;

public abstract class URIReferenceLabelExtractor {
	
	public static final String SERVER_PROPERTY_NAME = "resolve.uri.links"; // $NON-NLS-1$
	
	public abstract String getLabel(IReference reference);
	
	public static URIReferenceLabelExtractor createInstance( boolean updatedLabel, ICompactRenderingService compactRenderingService ) {
		// A false flag returns the shared stateless singleton and ignores the service; a true flag
		// builds a new extractor bound to the given service.
		return updatedLabel ? new UpdatedLabel(compactRenderingService) : CommentExtractor.INSTANCE;
	}
	
	public static URIReferenceLabelExtractor getInstance() {
		return CommentExtractor.INSTANCE;
	}
	
	private static class CommentExtractor extends URIReferenceLabelExtractor {

		private static final CommentExtractor	INSTANCE	= new CommentExtractor();
		
		public String getLabel(IReference reference) {
			return reference.getComment();
		}
	}

	
	private static class UpdatedLabel extends URIReferenceLabelExtractor {
		
		private final ICompactRenderingService	fCompactRenderingService;
		
		
		private UpdatedLabel(ICompactRenderingService compactRenderingService) {
			fCompactRenderingService= compactRenderingService;
		}
		
		
		public String getLabel(IReference reference) {
			// The stored comment is the default and is kept when the reference is not a URI
			// reference, when no representation comes back, or when loading fails.
			String updatedURIComment= reference.getComment();
			try {
				if (reference.isURIReference() && reference instanceof IURIReference) {
					URI referenceURI= ((IURIReference)reference).getURI();
					
					ICompactRenderingRepresentation[] loaded= fCompactRenderingService
						.loadCompactRenderingRepresentations(new String[] { referenceURI.toString() });
					if (loaded.length > 0) {
						updatedURIComment= loaded[0].getTitle();
					}
				}
			} catch (TeamRepositoryException e) {
				// ignore and keep stored comment
			}
			return updatedURIComment;
		}
	}
}
