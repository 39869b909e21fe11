/*
 * Rewrites the text of one work item per call to rewrite: summary, description, tags, comments,
 * then every entry of the small, medium and large string extension maps, in that order. For each
 * piece of text the helper loads the shared fCurrentAttributeContent buffer and fCurrentAttribute
 * name, then walks the pattern list in order, so a later pattern sees the result of earlier
 * replacements. Each pattern whose isRewritable accepts the attribute name either only logs a
 * match or replaces matches outside its excluded regions, and the buffer text is then written back
 * to the work item. Because this per-attribute state lives in fields, overlapping rewrite calls on
 * one instance would corrupt each other.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.URILinkDetector;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.linkdetection.MailLinkDetector;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.service.internal.overlaybuffer.OverlayBuffer;
import com.ibm.team.workitem.service.internal.overlaybuffer.PatternCustomizer;
import com.ibm.team.workitem.service.internal.overlaybuffer.TextRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;

/**
 * 
 * Given a work item and a set of rewriting options (PatternCustomizer), this
 * class takes care of rewriting the work item text (summary, description, tags,
 * comments, and custom attributes of type string) according to the options.
 * <br>
 * The main "entry point" is rewrite(...). 
 * 
 */
public class RewritingHelper {
	
    /**
     * Reluctant match from a '<' to the nearest '>', so "<b>x</b>" yields the two regions "<b>"
     * and "</b>" rather than one region spanning the whole string.
     */
    private static final String TAG_RE = "\\<.*?\\>";

	private List<PatternCustomizer> fRewritingPatterns;
	private Log fLog;
	/**
	 * Widths are minimums, so a longer id, attribute, pattern or replacement is printed in full
	 * rather than truncated.
	 */
	private String fLogFormat = "workitem #%6d, attribute: %40s, pattern %20s, replacement %20s;";
	/**
	 * Set only for the duration of rewrite and read by logReplacement for the id.
	 */
	private WorkItem fCurrentWorkItem;
	private String fCurrentAttribute;
	/**
	 * Holds the attribute text being rewritten; region extraction and logging read it, and it is
	 * nulled once each attribute is written back.
	 */
	private OverlayBuffer fCurrentAttributeContent;
	/**
	 * Passed to isRewritable to choose which patterns apply, and printed as the attribute in log
	 * lines.
	 */
	private static String SUMMARY_IDENTIFIER = "summary"; 
	private static String DESCRIPTION_IDENTIFIER = "description";
	private static String TAGS_IDENTIFIER = "tags";
	private static String COMMENTS_IDENTIFIER = "comments";

	public RewritingHelper(String fileUrl) {
		// A null or empty URL, or a read failure, leaves the helper with an empty pattern list, so
		// no pattern is ever applied.
		this.fRewritingPatterns = readRewritingOptionsFromFile(fileUrl);
	}
	
	public RewritingHelper(List<PatternCustomizer> rewritingPatterns) {
		// The list is kept by reference, so later changes to it affect subsequent rewrites.
		this.fRewritingPatterns = rewritingPatterns;
	}

	public void rewrite(WorkItem workItem)  {
		fCurrentWorkItem = workItem;
		rewriteSummary();
		rewriteDescpription();
		rewriteTags();
		rewriteComments();
		// The extension key itself is the attribute name matched against each pattern's scope.
		rewriteCustomAttributesMap(fCurrentWorkItem.getStringExtensions());
		rewriteCustomAttributesMap(fCurrentWorkItem.getMediumStringExtensions());
		rewriteCustomAttributesMap(fCurrentWorkItem.getLargeStringExtensions());
		// Cleared so the helper keeps no reference to the work item after the pass.
		fCurrentWorkItem = null;
	}

	private void rewriteCustomAttributesMap(Map<String, String> extensions) {
		if (extensions != null) {
			for (String extName : extensions.keySet()) { 
				fCurrentAttribute = extName;
				fCurrentAttributeContent = new OverlayBuffer(extensions.get(extName));
				for (PatternCustomizer pc : fRewritingPatterns) {
					if (pc.isRewritable(extName)) {
						if (pc.logOnly) 
							logOccurrenceInCurrentAttributeContent(pc);
						else replaceContentInCurrentAttributeContent(pc);
					}
				}
				// Replaces the value of an existing key, which is not a structural change, so
				// iterating the key set can continue.
				extensions.put(extName, fCurrentAttributeContent.toString());
			}
		}
		// Cleared even when the map is null, mirroring the other rewrite methods.
		fCurrentAttributeContent = null;
		fCurrentAttribute = null;
	}

	@SuppressWarnings("restriction")
	private void rewriteComments() {
		if (fCurrentWorkItem.getComments() != null) {
			fCurrentAttribute = COMMENTS_IDENTIFIER;
			for (IComment c : fCurrentWorkItem.getComments().getContents()) {
				// The cast gives access to setContent, which the IComment view does not offer.
				Comment editableComment = (Comment) c; // hack!
				// Comments without HTML content are left untouched; every comment shares the
				// single "comments" attribute name.
				if (c.getHTMLContent() != null) {
					fCurrentAttributeContent = new OverlayBuffer(c.getHTMLContent().toString());
					for (PatternCustomizer pc : fRewritingPatterns) {
						if (pc.isRewritable(COMMENTS_IDENTIFIER)) {
							if (pc.logOnly) 
								logOccurrenceInCurrentAttributeContent(pc);
							else replaceContentInCurrentAttributeContent(pc);
						}
					}
					editableComment.setContent(fCurrentAttributeContent.toString());
				}
			}
		}
		fCurrentAttributeContent = null;
		fCurrentAttribute = null;
	}
	
	private void replaceContentInCurrentAttributeContent(PatternCustomizer pc) {
		fCurrentAttributeContent.reset();
		// Exclusions are recomputed from the buffer's current text for every pattern, so their
		// offsets account for replacements made by earlier patterns.
		fCurrentAttributeContent.addExcludableTextRegions(generateExcludableRegions(pc));
		if (fCurrentAttributeContent.matches(pc.pattern)) {
			fCurrentAttributeContent.replaceAll(pc.pattern, pc.replacement);
			// The logged pattern is the customizer's lookFor text, not the compiled pattern.
			logReplacement(pc.lookFor, pc.replacement);
		}		
	}
	
    private void rewriteTags() {
    	if (fCurrentWorkItem.getTags2() != null) {
			fCurrentAttribute = TAGS_IDENTIFIER;
			// Null tags are kept as null at their position, so the rewritten list stays aligned
			// with the original.
			List<String> rewrittenTags = new ArrayList<String>(fCurrentWorkItem.getTags2().size());
			for (String tag : fCurrentWorkItem.getTags2()) {
				if (tag != null) {
					fCurrentAttributeContent = new OverlayBuffer(tag);
					for (PatternCustomizer pc : fRewritingPatterns) {
						if (pc.isRewritable(TAGS_IDENTIFIER)) {
							if (pc.logOnly)
								logOccurrenceInCurrentAttributeContent(pc);
							else replaceContentInCurrentAttributeContent(pc);
						}
					}
					rewrittenTags.add(fCurrentAttributeContent.toString());
				}  else rewrittenTags.add(null);
			}
			// The whole tag list is replaced, even when no pattern changed anything.
			fCurrentWorkItem.setTags2(rewrittenTags);
		}
    	fCurrentAttributeContent = null;
    	fCurrentAttribute = null;
	}

	private void rewriteDescpription() {
		// Guards on the plain description but rewrites the HTML form, whose string is then stored
		// with setDescription.
		if (fCurrentWorkItem.getDescription() != null) {
			fCurrentAttribute = DESCRIPTION_IDENTIFIER;
			fCurrentAttributeContent = new OverlayBuffer(fCurrentWorkItem.getHTMLDescription().toString());
			for (PatternCustomizer pc : fRewritingPatterns) {
				if (pc.isRewritable(DESCRIPTION_IDENTIFIER)) {
					if (pc.logOnly)
						logOccurrenceInCurrentAttributeContent(pc);
					else replaceContentInCurrentAttributeContent(pc);
				}
			}
			fCurrentWorkItem.setDescription(fCurrentAttributeContent.toString());
		}
		fCurrentAttributeContent = null;
		fCurrentAttribute = null;
	}

	private void rewriteSummary() {
		// Works on the HTML form of the summary and stores the result through setSummary.
		if (fCurrentWorkItem.getHTMLSummary() != null) {
			fCurrentAttribute = SUMMARY_IDENTIFIER;
			fCurrentAttributeContent = new OverlayBuffer(fCurrentWorkItem.getHTMLSummary().toString());
			for (PatternCustomizer pc : fRewritingPatterns) {
				if (pc.isRewritable(SUMMARY_IDENTIFIER)) {
					if (pc.logOnly) 
						logOccurrenceInCurrentAttributeContent(pc);
					else replaceContentInCurrentAttributeContent(pc);
				}
			}
			fCurrentWorkItem.setSummary(fCurrentAttributeContent.toString());
		}
		fCurrentAttributeContent = null;
		fCurrentAttribute = null;
	}
	
	private void logOccurrenceInCurrentAttributeContent(PatternCustomizer pc) {
		// Log-only patterns report a match but never alter the buffer.
		if (fCurrentAttributeContent.matches(pc.pattern))
			logReplacement(pc.lookFor, pc.replacement);
	}
	
	private void logReplacement(String regex, String replacement) {
		// getLog returns the field as is, so setLog must be called before any pattern can match;
		// each entry goes both to the log and to standard output.
		getLog().info(String.format(fLogFormat,
				fCurrentWorkItem.getId(), 
				fCurrentAttribute, 
				regex, 
				replacement
				));
		System.out.println(String.format(fLogFormat,
				fCurrentWorkItem.getId(), 
				fCurrentAttribute, 
				regex, 
				replacement
				));
	}
	
	public void setLog(Log log) {
		this.fLog = log;
	}

	public Log getLog() {
		return fLog;
	}
	
	/**
	 * This method generates the list of regions of text that should NOT be touched by the replacement
	 * operation, according to the scope declared in pc.
	 * 
	 * @param pc the rewriting options whose scope is used
	 * @return the regions to exclude from replacement
	 */
	private List<TextRegion> generateExcludableRegions(PatternCustomizer pc) {
		List<TextRegion> excludableRegions = new ArrayList<TextRegion>();
		// uriOnly takes precedence: the complement of the URI regions over the whole text is
		// excluded, so matches can happen only inside URIs, and the ignoreTags and ignoreUris
		// flags are then not consulted.
		if (pc.uriOnly) {
			/* 
			 * find the regions of text that are NOT uris --> all uri regions;
			 */
			List<TextRegion> nonUriRegions = TextRegion.getComplementaryRegions(extractUriRegions(), this.fCurrentAttributeContent.toString().length());
			excludableRegions.addAll(nonUriRegions);
		} 
		else {
			// Both flags may be set together, in which case tag and URI regions are simply added
			// to the same list.
			if (pc.ignoreTags)
				excludableRegions.addAll(this.extractTagRegions());
			if (pc.ignoreUris)
				excludableRegions.addAll(this.extractUriRegions());
		}
		return excludableRegions;
	}

	@SuppressWarnings("restriction")
	private List<TextRegion> extractUriRegions() {
		List<TextRegion> uriRegions = new ArrayList<TextRegion>();
		// A fresh detector is created per call and narrowed to mail and URI detection before
		// matching.
		LinkDetector fgLinkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(true);
		for (TextLinkDetector t :fgLinkDetector.getTextLinkDetectors()) {
			// keep only the mail and URI detectors
			if (!((Object) t instanceof MailLinkDetector) && !(t instanceof URILinkDetector)) 
				fgLinkDetector.removeTextLinkDetector(t);
	    }
		List<DetectedTextLink> results = fgLinkDetector.match(this.fCurrentAttributeContent.toString());		
		for (DetectedTextLink link : results) {
			String url = link.createURIs().get(0).toString();
			int findQuote = url.indexOf("&quot;&gt");
			if (findQuote > 0) {
				url = url.substring(0, findQuote);
			}
			// Region ends are inclusive: a link at offset 5 with length 10 gives the region 5..14.
			uriRegions.add(new TextRegion(link.getOffset(), link.getOffset() + link.getLength() - 1));
		}
		return uriRegions;
	}
	
    private List<TextRegion> extractTagRegions() {
		List<TextRegion> tagRegions = new ArrayList<TextRegion>();
		Pattern tagPattern = Pattern.compile(TAG_RE);
		Matcher matcher = tagPattern.matcher(fCurrentAttributeContent.toString());
		while (matcher.find()) {
			// Each region is built from the match result of one tag occurrence.
			TextRegion tr = new TextRegion(matcher.toMatchResult());
			tagRegions.add(tr);
		}
		return tagRegions;
	}

	private List<PatternCustomizer> readRewritingOptionsFromFile(String fileUrl)  {
		String mapURL = fileUrl;		
		try {
			if (mapURL!=null && !mapURL.equals(""))
				return XMLMigrationOptionsReader.read(mapURL);
		} catch (CoreException x) {
			WorkItemServicePlugin.getDefault().log(
					NLS.bind(Messages.getServerString("WorkItemMigrationHandler.ERROR_LOADING_FILE"), mapURL), x); //$NON-NLS-1$
		}
		// Reached for a null or empty URL and after a logged load failure; the returned list is
		// immutable.
		return Collections.emptyList();
	}

	public List<PatternCustomizer> getPatterns() {
		// Returns the live pattern list rather than a copy.
		return fRewritingPatterns; 
	}
	
}
