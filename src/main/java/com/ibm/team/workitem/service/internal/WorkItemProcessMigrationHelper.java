/*
 * Rewrites a work item process specification XML string step by step, so that older exported
 * specifications gain the editor presentations and type bindings the current configuration
 * expects. The public entry compares the exported version with the current version. It then runs
 * up to three text rewrites in a fixed order, each taking the previous output as input: adding
 * header tabs to editors, replacing subscriber presentations with contributor-list ones, and
 * adding plan preview, inline web and lightweight editor content plus type-to-editor bindings.
 * Each rewrite parses its own input through getProjectConfiguration, records offset-based
 * Replacement edits in a sorted set, and hands them to the inherited processReplacements. The
 * nested Localizer is passed with each message key to Messages.getString; it looks up strings by
 * trying the project area locale, then the default locale, then English.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.service.migration.AbstractProcessMigrationHelper;
import com.ibm.team.process.internal.service.migration.IProcessMigrationHelper;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Takes getExportedVersion, getCurrentVersion, getContext, createSpecificationModel, getNewLine
 * and processReplacements from the base migration helper. The class declares no fields, so all
 * state used during a migration lives in local variables of one call, and separate calls share
 * nothing.
 */
public class WorkItemProcessMigrationHelper extends AbstractProcessMigrationHelper {

	/**
	 * Entry point used through the base type. It reads the exported and current versions recorded
	 * for the work item component and delegates to the four-argument overload, which decides which
	 * rewrites apply. originalXml is accepted here but is not read by anything in this class.
	 */
	@Override
	public String migrateSpecification(final String specificationXml, String originalXml) throws TeamRepositoryException {
		// Version recorded for the work item component id when the specification was exported;
		// compared with the running version in the overload.
		final String exportedVersion = getExportedVersion("com.ibm.team.workitem"); //$NON-NLS-1$
		// Version of the same component id in the running system; both values are passed on
		// unchanged.
		final String currentVersion = getCurrentVersion("com.ibm.team.workitem"); //$NON-NLS-1$

		// The same specification string is handed on, and the overload's result is returned as is.
		return migrateSpecification(specificationXml, originalXml, exportedVersion, currentVersion);
	}

	/**
	 * Runs the applicable rewrites in a fixed order. Each one re-parses the string returned by the
	 * one before, so a later step sees elements an earlier step inserted, and its offsets refer to
	 * that newer text. Each step has its own guard, so any combination of them may run in one
	 * call. When none applies, the input string is returned unchanged. Being public, this overload
	 * also lets callers supply explicit versions instead of the recorded ones.
	 */
	public String migrateSpecification(String specificationXml, String originalXml, final String exportedVersion, final String currentVersion) throws TeamRepositoryException {
		// Header tabs are added first. The guard passes a literal threshold together with both
		// versions to WorkItemMigrationHandler.isMigratingFrom, and the step runs only when that
		// call returns true.
		if (WorkItemMigrationHandler.isMigratingFrom("7", exportedVersion, currentVersion)) //$NON-NLS-1$
			specificationXml = migrateEditorHeader(specificationXml);
		// Second step swaps subscriber presentations for contributor-list ones. It is gated by its
		// own threshold and works on whatever the header step returned.
		if (WorkItemMigrationHandler.isMigratingFrom("8", exportedVersion, currentVersion)) //$NON-NLS-1$
			specificationXml = migrateAwaySubscribersPresentation(specificationXml);
		// Last step inserts plan preview, inline web and lightweight editor configuration together
		// with the editor bindings for each work item type.
		if (WorkItemMigrationHandler.isMigratingFrom("10", exportedVersion, currentVersion)) //$NON-NLS-1$
			specificationXml = migrateLightWeightAndPlanPreviewPresentationSpec(specificationXml);
		// The reassigned parameter carries the result of every step that ran, or the original text
		// when none did.
		return specificationXml;
	}
	
	/**
	 * Adds plan preview and inline web editor tabs, sections and editor elements for known work
	 * item types, a lightweight creation section and editor, and editor bindings per type,
	 * skipping each piece the specification already has. It works in three passes over one parse:
	 * presentations (which ids exist and where the last element ends), work item types, then
	 * existing bindings. All new text is gathered into at most two insertions: one at the last
	 * presentation element's end, and one at the last binding element's end (or at the
	 * presentations block's end, inside a new configuration-data wrapper).
	 */
	public String migrateLightWeightAndPlanPreviewPresentationSpec(String specificationXml) throws TeamRepositoryException {
		
		// Stays null unless the current container is a project area with a non-blank locale id. A
		// null locale leaves the Localizer with no project locale, so lookups start at the default
		// locale and then English.
		ULocale locale = null;
		// Both the context and its container are checked, because this method can run without a
		// migration context; in that case the localized titles fall back as described above.
		if (getContext() != null && getContext().getCurrentContainer() instanceof ProjectArea) {
			String id = ((ProjectArea) getContext().getCurrentContainer()).getLocale();
			// Blankness is tested on the trimmed id, but the untrimmed id is what is passed to
			// ULocale.
			if ((id != null) && (id.trim().length() > 0)) {
				locale = new ULocale(id);
			}
		}
		
		// One Localizer serves every Messages.getString call below, so all inserted titles and
		// warning messages resolve with the same locale order.
		Localizer localizer = new Localizer(locale);

		// Parsed once. Every offset recorded from this array is relative to specificationXml as
		// passed in, which is the exact string the final processReplacements call edits.
		IProcessConfigurationData[] configurationData = getProjectConfiguration(specificationXml);
		
		// Holds at most two Replacement edits here: the combined presentation text and the
		// combined binding text.
		final SortedSet<IProcessMigrationHelper.Replacement> replacements = new TreeSet<IProcessMigrationHelper.Replacement>();

		// Existence flags for the shared sections. The quick information (or links summary),
		// description and discussion sections are referenced by every generated tab, so tabs are
		// produced only when these exist, through the guard further down.
		boolean quickInfoExists = false;
		boolean linksSummaryExists = false;
		boolean descriptionExists = false;
		boolean discussionExists = false;
		
		// One flag per plan preview tab id, set during the scan. A set flag stops that tab, its
		// details section, its editor tab reference and its plan binding from being generated
		// again.
		boolean defaultPlanTabExists = false;
		boolean storyPlanTabExists = false;
		boolean epicPlanTabExists = false;
		boolean impedimentPlanTabExists = false;
		boolean retrospectivePlanTabExists = false;
		boolean useCasePlanTabExists = false;
		boolean riskPlanTabExists = false;
		boolean buildtrackingPlanTabExists = false;
		boolean planItemPlanTabExists = false;
		
		// Matching per-type flags for the inline web tabs. They suppress the inline tab, its
		// details section and its inline binding independently of the plan flags.
		boolean defaultWebTabExists = false;
		boolean storyWebTabExists = false;
		boolean epicWebTabExists = false;
		boolean impedimentWebTabExists = false;
		boolean retrospectiveWebTabExists = false;
		boolean useCaseWebTabExists = false;
		boolean riskWebTabExists = false;
		boolean buildtrackingWebTabExists = false;
		boolean planItemWebTabExists = false;
		
		// Editor flags decide whether a whole editor element is appended, or only the new tabs and
		// sections without any editor entry.
		boolean lightweightEditorExists = false;
		boolean planEditorExists = false;
		boolean inlineEditorExists = false;
		// Cleared when the lightweight editor section id is already present. In that case no
		// lightweight section, lightweight editor or lightweight binding is produced at all.
		boolean migrateLightweight = true;
		// End offset of the last element inside the presentations data. It stays -1 when no
		// element was seen, which makes the method return early.
		int lastPresentationEnd = -1;
		// End offset of the presentations configuration-data element itself. It becomes the
		// insertion point for a new bindings block when the specification has no binding elements.
		int presentationsOffset = -1;
		// Scans every presentations block. Flags accumulate across all of them, while both offsets
		// end up describing the last block visited.
		for (final IProcessConfigurationData data : configurationData) {
			// Only the presentations configuration id is examined in this pass; types and bindings
			// are read in later passes over the same array.
			if (data.getId().equals("com.ibm.team.workitem.editor.configuration.presentations")) { //$NON-NLS-1$
				// The cast relies on the parsed data being the specification model's
				// ConfigurationDataElement, which carries source offsets.
				presentationsOffset = ((ConfigurationDataElement) data).getEndOffset();
				// Only the direct elements of the block are inspected; ids nested deeper inside
				// them are not seen by this scan.
				final IProcessConfigurationElement[] elements = data.getElements();
				for (int i = 0; i < elements.length; i++) {
					final ModelElement element = (ModelElement)elements[i];
			        // Sections are matched by their id attribute. The lightweight section id turns
			        // the lightweight migration off, and the other four record which shared
			        // sections the generated tabs can reference.
			        if ("section".equals(element.getName())) { //$NON-NLS-1$
			        	if ("com.ibm.team.workitem.lightweight.editor.section".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		migrateLightweight = false;
			        	if ("com.ibm.team.workitem.section.quickinformation".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		quickInfoExists = true;
			        	if ("com.ibm.team.workitem.section.linksSummary".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		linksSummaryExists = true;
			        	if ("com.ibm.team.workitem.section.description".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		descriptionExists = true;
			        	if ("com.ibm.team.workitem.section.discussion".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		discussionExists = true;
			        } 
			        // Tabs are matched on exact ids: one plan preview id and one inline web id per
			        // type, including the default ones. An id spelled differently is treated as
			        // absent and the tab is generated.
			        if ("tab".equals(element.getName())) { //$NON-NLS-1$
			        	if ("com.ibm.team.apt.planPreview.default".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		defaultPlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.story".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		storyPlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.epic".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		epicPlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.impediment".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		impedimentPlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.retrospective".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		retrospectivePlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.useCase".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		useCasePlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.risk".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		riskPlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.trackBuildItem".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		buildtrackingPlanTabExists = true;
			        	if ("com.ibm.team.apt.planPreview.planItem".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		planItemPlanTabExists = true;
			        	// Inline web tab ids start here. Note that some differ in spelling from
			        	// the matching plan ids, for example useCase against usecase and
			        	// trackBuildItem against buildtracking.
			        	if ("com.ibm.team.workitem.web.inline.default".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		defaultWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.story".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		storyWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.epic".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		epicWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.impediment".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		impedimentWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.retrospective".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		retrospectiveWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.usecase".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		useCaseWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.risk".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		riskWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.buildtracking".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		buildtrackingWebTabExists = true;
			        	if ("com.ibm.team.workitem.web.inline.planitem".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		planItemWebTabExists = true;
			        }
			        // Editor ids for the plan preview pane, the lightweight editor and the inline
			        // web editor. Whether the matching editor element gets appended later depends
			        // only on these three flags.
			        if ("editor".equals(element.getName())) { //$NON-NLS-1$
			        	if ("com.ibm.team.apt.planPreview".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		planEditorExists = true;
			        	if ("com.ibm.team.workitem.lightweight".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		lightweightEditorExists = true;
			        	if ("com.ibm.team.workitem.web.inline".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
			        		inlineEditorExists = true;
			        }
			        // Updated for every element, whatever its name, so after the loop it holds the
			        // end of the last child element. That is the point where all new presentation
			        // text is appended.
			        lastPresentationEnd = element.getEndOffset();
				}
			}
		}
		// With no presentations data, or only an empty block, there is nothing to anchor the
		// insertion. The XML is then returned untouched, and no bindings are added either.
		if (lastPresentationEnd == -1)
			return specificationXml;
		
		// The right-hand slot prefers the quick information section. Links summary is used only
		// when quick information is missing and links summary is present. If neither exists, no
		// tabs are generated, so this value is used only when one of them is present.
		String quickInfoId = "com.ibm.team.workitem.section.quickinformation"; //$NON-NLS-1$
		if (!quickInfoExists && linksSummaryExists)
			quickInfoId = "com.ibm.team.workitem.section.linksSummary"; //$NON-NLS-1$

		// compute applicable types
		final Set<String> types = new HashSet<String>();
		// Second pass over the same data collects the declared work item type ids. The HashSet
		// drops duplicates, so each type yields at most one binding per target below.
		for (final IProcessConfigurationData data : configurationData) {
			if (data.getId().equals("com.ibm.team.workitem.configuration.workItemTypes")) { //$NON-NLS-1$
				final IProcessConfigurationElement[] elements = data.getElements();
				for (int i = 0; i < elements.length; i++) {
					final ModelElement element = (ModelElement)elements[i];
			        // Only elements named type count; other children of the types block are
			        // skipped.
			        if ("type".equals(element.getName())) { //$NON-NLS-1$
			        	final String id = element.getAttribute("id"); //$NON-NLS-1$
			        	// A type without an id attribute cannot be bound, so it is skipped.
			        	if (id != null)
			        		types.add(id);
			        } 
				}
			}
		}

		// Line separator obtained from the inherited helper for this specification text. It is
		// placed between every generated line and before each generated block.
		final String newLine = getNewLine(specificationXml);
		// These stay empty when the section guard below fails. In that case only lightweight
		// content and bindings can be inserted.
		String allPlanning = ""; //$NON-NLS-1$
		String allInline = ""; //$NON-NLS-1$
		// Sorted copy of the types; the sort fixes the order of the catch-all inline bindings at
		// the end. The list is later pruned of types that already have an inline binding and of
		// types handled by name.
		final List<String> pTypes = new ArrayList<String>(types);
		Collections.sort(pTypes);
		// All tab content for both editors, and later all plan and inline bindings, sit behind
		// this same condition.
		if ((quickInfoExists || linksSummaryExists) && descriptionExists && discussionExists) { //only add plan preview and inline preview if a quick information or links summary section and the description and discussion sections exist
			// Starts as the opening editor tag and collects one tab reference per generated plan
			// tab; the editor is closed after all type blocks.
			String planEditor = "				<editor id=\"com.ibm.team.apt.planPreview\">" ; //$NON-NLS-1$
			// Collects the plan tab and section definitions themselves, which are inserted whether
			// or not the editor element is.
			String planning = "";
			// Opening tag of the inline web editor; it gathers tab references the same way as the
			// plan editor.
			String inlineEditor = "				<editor id=\"com.ibm.team.workitem.web.inline\">" ;
			// Inline counterpart of planning, holding the inline tab and details section
			// definitions.
			String inline = "";
			//TODO need to check the plan preview and inline editor IDs for the default.  Right now we only check for the existence of the default tab.
			if (!defaultPlanTabExists) {
				// Default plan tab. It defines the default summary section, the tab with top,
				// left, right and two bottom slots, and the default details section. Every
				// type-specific plan tab below reuses this default summary section id for its top
				// slot.
				planning += newLine+"				<section id=\"com.ibm.team.apt.planPreview.default.section.summary\">"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.summary\" kind=\"com.ibm.team.workitem.kind.smallhtml\">"+newLine
						+"						<property key=\"labelVisible\" value=\"true\"/>"+newLine
						+"					</presentation>"+newLine
						+"				</section>"+newLine
						+"				<tab id=\"com.ibm.team.apt.planPreview.default\" layout=\"builtInHLayout\">"+newLine
						+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
						+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
						+"					</section>"+newLine
						+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
						+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
						+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
						+"					</section>"+newLine
						+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
						+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
						+"						<property key=\"expanded\" value=\"false\"/>"+newLine
						+"					</section>"+newLine
						+"				</tab>"+newLine
						+"				<section id=\"com.ibm.team.apt.planPreview.default.section.details\">"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.severity\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
						+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
						+"					</presentation>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.duration\" kind=\"com.ibm.team.apt.kind.internal.estimate\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.timespent\" kind=\"com.ibm.team.apt.kind.internal.timespent\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.duedate\"/>"+newLine
						+"				</section>";
				// Tab reference for the plan editor. It only reaches the output when the plan
				// editor element itself is appended at the end.
				planEditor += newLine+"					<tab tabId=\"com.ibm.team.apt.planPreview.default\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DEFAULT")+"\"/>";
			}
			// Default inline tab. It also defines the default inline summary section, which each
			// type-specific inline tab reuses for its top slot. Its details show workflow state
			// and resolution first.
			if (!defaultWebTabExists) {
				inline += newLine+"				<section id=\"com.ibm.team.workitem.web.inline.default.summary\">"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.summary\" kind=\"com.ibm.team.workitem.kind.smallhtml\">"+newLine
						+"						<property key=\"labelVisible\" value=\"true\"/>"+newLine
						+"					</presentation>"+newLine
						+"				</section>"+newLine
						+"				<tab id=\"com.ibm.team.workitem.web.inline.default\" layout=\"builtInHLayout\">"+newLine
						+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
						+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
						+"					</section>"+newLine
						+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
						+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
						+"					</section>"+newLine
						+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
						+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
						+"					</section>"+newLine
						+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
						+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
						+"						<property key=\"expanded\" value=\"false\"/>"+newLine
						+"					</section>"+newLine
						+"				</tab>"+newLine
						+"				<section id=\"com.ibm.team.workitem.web.inline.default.details\">"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.severity\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.version\" kind=\"com.ibm.team.workitem.kind.internal.deliverable\"/>"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
						+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
						+"					</presentation>"+newLine
						+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
						+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
						+"				</section>";
				// Inline tab reference, titled with the same DEFAULT message key as the plan one.
				inlineEditor += newLine+"					<tab tabId=\"com.ibm.team.workitem.web.inline.default\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DEFAULT")+"\"/>";
			}
			
			//TODO when the work item type for a tab already exists we currently do not overwrite that tab
			//story plan and inline
			if (pTypes.contains("com.ibm.team.apt.workItemType.story")) { //$NON-NLS-1$

				// Each type block adds content only when that type is declared and its tab id was
				// not found. The plan and inline halves are checked separately, so one may be
				// added without the other.
				if (!storyPlanTabExists) {
					// Story plan tab. The details section is written before the tab and adds
					// complexity and progress presentations to the common category, tags, owner,
					// priority and target list.
					planning += newLine+"				<section id=\"com.ibm.team.apt.planPreview.story.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"					<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"						</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.apt.attribute.complexity\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.apt.kind.internal.progress\"/>"+newLine
							+"				</section>"+newLine
							+"				<tab id=\"com.ibm.team.apt.planPreview.story\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.story.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>";
					// Plan tab reference titled with the STORY message key.
					planEditor += newLine+"					<tab tabId=\"com.ibm.team.apt.planPreview.story\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.STORY")+"\"/>";
				}
				if (!storyWebTabExists) {
					// Story inline tab together with its own details section. The details id
					// matches the tab's left-slot sectionId, and the section adds complexity and
					// progress after workflow state and resolution.
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.story\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.story.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.story.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.apt.attribute.complexity\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.apt.kind.internal.progress\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					// Inline tab reference, again titled with the STORY key.
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.story\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.STORY")+"\"/>";
				}
			}
			
			//epic plan and inline
			if (pTypes.contains("com.ibm.team.apt.workItemType.epic")) { //$NON-NLS-1$

				// Epic plan tab. Its details section has tags and progress but no complexity.
				if (!epicPlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.epic\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.epic.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.epic.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.apt.kind.internal.progress\"/>"+newLine
							+"				</section>";
					// Plan tab reference titled with the EPIC key.
					planEditor += newLine+"					<tab tabId=\"com.ibm.team.apt.planPreview.epic\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.EPIC")+"\"/>";
				}
				// Epic inline tab. Its details section has progress and tags alongside category,
				// owner, priority and target.
				if (!epicWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.epic\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.epic.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.epic.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.apt.kind.internal.progress\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.epic\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.EPIC")+"\"/>";
				}
			}
			//impediment plan and inline
			if (pTypes.contains("com.ibm.team.workitem.workitemtype.impediment")) { //$NON-NLS-1$

				// The impediment type id is matched in all lower case here and in the binding
				// pass. Its plan tab uses a reduced details section: category, owner and target
				// only.
				if (!impedimentPlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.impediment\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.impediment.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab> "+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.impediment.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					// Plan tab reference titled with the IMPEDIMENT key.
					planEditor += newLine +"					<tab tabId=\"com.ibm.team.apt.planPreview.impediment\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.IMPEDIMENT")+"\"/>";
				}
				// Impediment inline tab. Its details section has state, resolution, category,
				// owner and target, with no priority.
				if (!impedimentWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.impediment\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.impediment.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.impediment.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.impediment\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.IMPEDIMENT")+"\"/>";
				}
			}
			//retrospective plan and inline
			if (pTypes.contains("com.ibm.team.workitem.workItemType.retrospective")) { //$NON-NLS-1$

				// Retrospective plan tab, with the same reduced details layout as impediment.
				if (!retrospectivePlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.retrospective\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.retrospective.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.retrospective.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					planEditor += newLine +"					<tab tabId=\"com.ibm.team.apt.planPreview.retrospective\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.RETROSPECTIVE")+"\"/>";
				}
				// Retrospective inline tab, mirroring the impediment inline layout under its own
				// ids.
				if (!retrospectiveWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.retrospective\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.retrospective.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.retrospective.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.retrospective\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.RETROSPECTIVE")+"\"/>";
				}
			}	
			//use case plan and inline
			if (pTypes.contains("usecase")) { //$NON-NLS-1$

				// The use case type is matched by the bare id usecase. Its plan tab id is spelled
				// useCase and its inline tab id usecase. The plan details include estimate, time
				// spent and due date.
				if (!useCasePlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.useCase\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.useCase.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.useCase.section.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.duration\" kind=\"com.ibm.team.apt.kind.internal.estimate\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.timespent\" kind=\"com.ibm.team.apt.kind.internal.timespent\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.duedate\"/>"+newLine
							+"				</section>";
					planEditor += newLine +"					<tab tabId=\"com.ibm.team.apt.planPreview.useCase\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.USE_CASE")+"\"/>";
				}
				// Use case inline tab, whose details section adds priority to the common state,
				// resolution, category, owner and target list.
				if (!useCaseWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.usecase\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.usecase.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.usecase.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.usecase\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.USE_CASE")+"\"/>";
				}
			}	
			//risk plan and inline
			if (pTypes.contains("com.ibm.team.workitem.workItemType.risk")) { //$NON-NLS-1$

				// Risk tabs add the probability and impact attributes to their details sections;
				// the plan version also adds a due date.
				if (!riskPlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.risk\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.risk.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.risk.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.workItemType.risk.probability\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.workItemType.risk.impact\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"					<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"						</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.duedate\"/>"+newLine
							+"				</section>";
					// Plan tab reference titled with the RISK key.
					planEditor += newLine +"					<tab tabId=\"com.ibm.team.apt.planPreview.risk\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.RISK")+"\"/>";
				}
				// Risk inline tab, placing probability and impact between the workflow
				// presentations and category.
				if (!riskWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.risk\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.risk.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.risk.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.workItemType.risk.probability\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.workItemType.risk.impact\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.risk\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.RISK")+"\"/>";
				}
			}	
			//build tracking plan and inline
			if (pTypes.contains("com.ibm.team.workItemType.buildtrackingitem")) { //$NON-NLS-1$

				// The build tracking type id differs from both tab ids: the plan tab is
				// trackBuildItem and the inline tab is buildtracking. Both tabs use the reduced
				// category, owner and target details.
				if (!buildtrackingPlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.trackBuildItem\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.trackBuildItem.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.trackBuildItem.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					planEditor += newLine +"					<tab tabId=\"com.ibm.team.apt.planPreview.trackBuildItem\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.TRACK_BUILD")+"\"/>";
				}
				// Build tracking inline tab; its title comes from the same TRACK_BUILD key as the
				// plan reference.
				if (!buildtrackingWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.buildtracking\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.buildtracking.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.buildtracking.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.buildtracking\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.TRACK_BUILD")+"\"/>";
				}
			}	
			//plan item plan and inline
			if (pTypes.contains("com.ibm.team.workitem.workItemType.planitem")) { //$NON-NLS-1$

				// Plan item plan tab. Its details include tags, priority and progress.
				if (!planItemPlanTabExists) {
					planning += newLine+"				<tab id=\"com.ibm.team.apt.planPreview.planItem\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.default.section.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.apt.planPreview.planItem.section.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\"/>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.apt.planPreview.planItem.section.details\">"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.apt.kind.internal.progress\"/>"+newLine
							+"				</section>";
					planEditor += newLine +"					<tab tabId=\"com.ibm.team.apt.planPreview.planItem\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.PLAN_ITEM")+"\"/>";
				}
				// Plan item inline tab, with priority and target after category and owner.
				if (!planItemWebTabExists) {
					inline += newLine+"				<tab id=\"com.ibm.team.workitem.web.inline.planitem\" layout=\"builtInHLayout\">"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.default.summary\" slot=\"top\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.SUMMARY")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.web.inline.planitem.details\" slot=\"left\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DETAILS")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\""+quickInfoId+"\" slot=\"right\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.QUICK_INFO")+"\">"+newLine
							+"						<property key=\"noHeader\" value=\"true\"/>"+newLine
							+"					</section>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.description\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DESCRIPTION")+"\"/>"+newLine
							+"					<section sectionId=\"com.ibm.team.workitem.section.discussion\" slot=\"bottom\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.DISCUSSION")+"\">"+newLine
							+"						<property key=\"expanded\" value=\"false\"/>"+newLine
							+"					</section>"+newLine
							+"				</tab>"+newLine
							+"				<section id=\"com.ibm.team.workitem.web.inline.planitem.details\">"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\"/>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">"+newLine
							+"						<property key=\"warningMessage\" value=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM")+"\"/>"+newLine
							+"					</presentation>"+newLine
							+"					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.priority\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>"+newLine
							+"					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>"+newLine
							+"				</section>";
					inlineEditor += newLine +"					<tab tabId=\"com.ibm.team.workitem.web.inline.planitem\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.PLAN_ITEM")+"\"/>";
				}
			}	
			// The closing tag is always added. If the plan editor is missing, it is appended even
			// when every plan tab already existed, and then it holds no tab references.
			planEditor += newLine + "				</editor>";
			// Tab and section definitions are always kept. Only the editor element with its tab
			// references depends on the flag below.
			allPlanning = planning;
			// When the plan preview editor already exists, its tab list is left alone: new plan
			// tabs and sections are still inserted, but their tab references are dropped.
			if (!planEditorExists)
				allPlanning += newLine +planEditor;
			// The inline editor is closed and handled the same way as the plan editor.
			inlineEditor += newLine + "				</editor>";
			allInline = inline;
			// Same rule as for the plan editor: an existing inline editor keeps its own tab list.
			if (!inlineEditorExists)
				allInline += newLine + inlineEditor;
		}
		
		// Stays empty when the lightweight section already exists; then only plan and inline
		// content can be inserted.
		String allWorkItems = ""; //$NON-NLS-1$
		// Whenever this block runs, the lightweight section is added. The editor element and its
		// tab are added only when the lightweight editor id is also absent.
		if (migrateLightweight) {
			// The lightweight section starts with a line separator so it lands on its own line
			// after any plan or inline text. Only the owner warning text inside it is localized.
			final String section = newLine
					+ "				<section id=\"com.ibm.team.workitem.lightweight.editor.section\">" + newLine //$NON-NLS-1$
					+ "					<presentation id=\"com.ibm.team.workitem.presentation.teamArea\" kind=\"com.ibm.team.workitem.kind.internal.teamarea\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.workitemtype\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.summary\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.description\" kind=\"com.ibm.team.workitem.kind.html\">" + newLine //$NON-NLS-1$
					+ "						<property key=\"small\" value=\"true\"/>" + newLine //$NON-NLS-1$
					+ "					</presentation>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.version\" kind=\"com.ibm.team.workitem.kind.internal.deliverable\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.severity\" kind=\"com.ibm.team.workitem.kind.enumeration\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.category\" kind=\"com.ibm.team.workitem.kind.internal.category\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.tags\" kind=\"com.ibm.team.workitem.kind.internal.tags\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.owner\">" + newLine //$NON-NLS-1$
					+ "						<property key=\"warningMessage\" value=\"" + Messages.getString(localizer, "WorkItemProcessMigrationHelper.OWNER_NOT_IN_TEAM") + "\"/>" + newLine //$NON-NLS-1$
					+ "					</presentation>" + newLine //$NON-NLS-1$
					+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.target\" kind=\"com.ibm.team.workitem.kind.internal.target\"/>" + newLine //$NON-NLS-1$
					+ "					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>" + newLine //$NON-NLS-1$
					+ "				</section>"; //$NON-NLS-1$
			// Editor element that references a single tab, followed by that tab's definition
			// placing the lightweight section. The two are always added together.
			String editor = "				<editor id=\"com.ibm.team.workitem.lightweight\">" + newLine
					+ "					<tab tabId=\"com.ibm.team.workitem.lightweight.editor\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.OTHER_EDITOR_ELEMENTS")+"\"/>" + newLine //$NON-NLS-1$
					+ "				</editor>" + newLine //$NON-NLS-1$
					+ "				<tab id=\"com.ibm.team.workitem.lightweight.editor\" layout=\"builtInHLayout\">" + newLine //$NON-NLS-1$
					+ "					<section sectionId=\"com.ibm.team.workitem.lightweight.editor.section\" title=\""+Messages.getString(localizer, "WorkItemProcessMigrationHelper.LIGHTWEIGHT_CREATOR")+"\"/>" + newLine //$NON-NLS-1$
					+ "				</tab>"; //$NON-NLS-1$
			// The section text always leads. The editor text is joined after a line separator only
			// when the editor is missing.
			allWorkItems = section;
			if (!lightweightEditorExists)
				allWorkItems += newLine + editor;
		}
				
		// A single zero-length replacement at the last presentation element's end carries, in
		// order, plan content, inline content, then lightweight content. Nothing is recorded when
		// all three are empty.
		if ((allPlanning.length() > 0) || (allWorkItems.length() > 0) || (allInline.length() > 0)) {
			replacements.add(new IProcessMigrationHelper.Replacement(lastPresentationEnd,lastPresentationEnd,allPlanning+allInline+allWorkItems));
		}
		
		//lightweight, plan preview and inline editor bindings
		List<String> wTypes = new ArrayList<String>(types);
		// Separate sorted copy for lightweight bindings. It is pruned independently of pTypes, so
		// an existing inline binding does not suppress a lightweight binding, and an existing
		// lightweight binding does not suppress an inline one.
		Collections.sort(wTypes);
		// End offset of the last binding element; -1 means no binding element was found.
		int lastBindingEnd = -1;
		// Third pass. Existing binding elements remove their types from the pending lists, so
		// types that are already bound to a target are not bound to it again.
		for (final IProcessConfigurationData data : configurationData) {
			if (data.getId().equals("com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding")) { //$NON-NLS-1$
				final IProcessConfigurationElement[] elements = data.getElements();
				for (int i = 0; i < elements.length; i++) {
					final ModelElement element = (ModelElement)elements[i];
					// Only elements named workitemTypeEditorIdBinding are inspected for targets,
					// though every element still moves lastBindingEnd.
					if ("workitemTypeEditorIdBinding".equals(element.getName())) { //$NON-NLS-1$
						// A binding whose target is the lightweight editor removes its type from
						// wTypes only.
						if ("com.ibm.team.workitem.editor.lightweight".equals(element.getAttribute("target"))) { //$NON-NLS-1$ //$NON-NLS-2$
							final String type = element.getAttribute("workitemType"); //$NON-NLS-1$
							if (type != null)
								wTypes.remove(type);
						}
						// A binding targeting the inline web editor removes its type from pTypes.
						// Plan preview bindings are not inspected, and pTypes also decides which
						// plan bindings are written below. So a type already bound to the inline
						// editor gets no new plan binding either.
						if ("com.ibm.team.workitem.web.inline".equals(element.getAttribute("target"))) { //$NON-NLS-1$ //$NON-NLS-2$
							final String type = element.getAttribute("workitemType"); //$NON-NLS-1$
							if (type != null)
								pTypes.remove(type);
						}
					}
					// As in the presentation scan, this ends at the last element of the last
					// binding block.
					lastBindingEnd = element.getEndOffset();
				}
			}
		}
		// Both stay empty when a binding block with elements exists; the bindings are then
		// appended inside that block.
		String start = ""; //$NON-NLS-1$
		String end = ""; //$NON-NLS-1$
		// Without any binding element, a new configuration-data block is opened and closed around
		// the bindings and placed at the presentations block's end offset. This also happens when
		// a binding block exists but is empty.
		if (lastBindingEnd == -1) {
			// Two line separators come first, so the new block is set off by a blank line from the
			// presentations block it follows.
			start = newLine + newLine + "			<configuration-data " + "xmlns=\"http://com.ibm.team.workitem.editor/workitemTypeEditorIdBinding\" " + "id=\"com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding\">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			end = newLine + "			</configuration-data>" + newLine; //$NON-NLS-1$
			// Using presentationsOffset here relies on the early return above: lastPresentationEnd
			// was not -1, so a presentations block was found and this offset was set.
			lastBindingEnd = presentationsOffset;
		}
		// All binding lines are gathered here and inserted as one piece.
		String bindings = ""; //$NON-NLS-1$
		// Adds one lightweight binding per declared type that still lacks one, in sorted order.
		// Nothing is added when the lightweight section already existed.
		if (migrateLightweight)
			for (final String type : wTypes)
				bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.lightweight.editor.section\" target=\"com.ibm.team.workitem.editor.lightweight\" workitemType=\""+type+"\"/>"; //$NON-NLS-1$ //$NON-NLS-2$ 
		// Uses the same guard as the tab generation, so plan and inline bindings are written only
		// when the tabs could have been generated.
		if ((quickInfoExists || linksSummaryExists) && descriptionExists && discussionExists) { //only add plan preview and inline preview if a quick information or links summary section and the description and discussion sections exist
			// For each known type, a plan binding is added when its plan tab was missing, and an
			// inline binding when its inline tab was missing. The type is then removed so the
			// catch-all loop does not bind it again. Example: declared story and myType, no tabs
			// yet, give two story bindings here and one default inline binding for myType at the
			// end.
			if (pTypes.contains("com.ibm.team.apt.workItemType.story")) { //$NON-NLS-1$
				if (!storyPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.story\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.apt.workItemType.story\"/>"; //$NON-NLS-1$
				if (!storyWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.story\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.apt.workItemType.story\"/>"; //$NON-NLS-1$
				// The removal happens even when both tabs existed, so an already configured story
				// never falls through to the default inline binding.
				pTypes.remove("com.ibm.team.apt.workItemType.story"); //$NON-NLS-1$
			}
			// Epic follows the same pattern: bindings depend on the tab flags, and removal happens
			// unconditionally.
			if (pTypes.contains("com.ibm.team.apt.workItemType.epic")) { //$NON-NLS-1$
				if (!epicPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.epic\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.apt.workItemType.epic\"/>"; //$NON-NLS-1$
				if (!epicWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.epic\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.apt.workItemType.epic\"/>"; //$NON-NLS-1$
				pTypes.remove("com.ibm.team.apt.workItemType.epic"); //$NON-NLS-1$
			}
			// The impediment id here must match the lower-case spelling used when its tabs were
			// generated.
			if (pTypes.contains("com.ibm.team.workitem.workitemtype.impediment")) { //$NON-NLS-1$
				if (!impedimentPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.impediment\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.workitem.workitemtype.impediment\"/>"; //$NON-NLS-1$
				if (!impedimentWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.impediment\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.workitem.workitemtype.impediment\"/>"; //$NON-NLS-1$
				pTypes.remove("com.ibm.team.workitem.workitemtype.impediment"); //$NON-NLS-1$
			}
			// Retrospective handled as above with its own plan and inline tab ids.
			if (pTypes.contains("com.ibm.team.workitem.workItemType.retrospective")) { //$NON-NLS-1$
				if (!retrospectivePlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.retrospective\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.workitem.workItemType.retrospective\"/>"; //$NON-NLS-1$
				if (!retrospectiveWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.retrospective\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.workitem.workItemType.retrospective\"/>"; //$NON-NLS-1$
				pTypes.remove("com.ibm.team.workitem.workItemType.retrospective"); //$NON-NLS-1$
			}
			// Risk bindings point at the risk plan and inline tabs generated earlier.
			if (pTypes.contains("com.ibm.team.workitem.workItemType.risk")) { //$NON-NLS-1$
				if (!riskPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.risk\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.workitem.workItemType.risk\"/>"; //$NON-NLS-1$
				if (!riskWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.risk\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.workitem.workItemType.risk\"/>"; //$NON-NLS-1$
				pTypes.remove("com.ibm.team.workitem.workItemType.risk"); //$NON-NLS-1$
			}
			// The usecase type binds to the useCase plan tab id and the usecase inline tab id,
			// matching how those tabs were named.
			if (pTypes.contains("usecase")) { //$NON-NLS-1$
				if (!useCasePlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.useCase\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"usecase\"/>"; //$NON-NLS-1$
				if (!useCaseWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.usecase\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"usecase\"/>"; //$NON-NLS-1$
				pTypes.remove("usecase"); //$NON-NLS-1$
			}
			// Build tracking binds to the trackBuildItem plan tab and the buildtracking inline
			// tab.
			if (pTypes.contains("com.ibm.team.workItemType.buildtrackingitem")) { //$NON-NLS-1$
				if (!buildtrackingPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.trackBuildItem\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.workItemType.buildtrackingitem\"/>"; //$NON-NLS-1$
				if (!buildtrackingWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.buildtracking\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.workItemType.buildtrackingitem\"/>"; //$NON-NLS-1$
				pTypes.remove("com.ibm.team.workItemType.buildtrackingitem"); //$NON-NLS-1$
			}
			// Plan item is the last type with dedicated tabs.
			if (pTypes.contains("com.ibm.team.workitem.workItemType.planitem")) { //$NON-NLS-1$
				if (!planItemPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.planItem\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"com.ibm.team.workitem.workItemType.planitem\"/>"; //$NON-NLS-1$
				if (!planItemWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.planitem\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"com.ibm.team.workitem.workItemType.planitem\"/>"; //$NON-NLS-1$
				pTypes.remove("com.ibm.team.workitem.workItemType.planitem"); //$NON-NLS-1$
			}
			// defect, enhancement and task have no dedicated tabs. They are bound to the default
			// plan and inline tabs, each binding only when that default tab was missing from the
			// specification.
			if (pTypes.contains("defect")) { //$NON-NLS-1$
				if (!defaultPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.default\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"defect\"/>"; //$NON-NLS-1$
				if (!defaultWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.default\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"defect\"/>"; //$NON-NLS-1$
				pTypes.remove("defect"); //$NON-NLS-1$
			}
			if (pTypes.contains("enhancement")) { //$NON-NLS-1$
				if (!defaultPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.default\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"enhancement\"/>"; //$NON-NLS-1$
				if (!defaultWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.default\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"enhancement\"/>"; //$NON-NLS-1$
				pTypes.remove("enhancement"); //$NON-NLS-1$
			}
			if (pTypes.contains("task")) { //$NON-NLS-1$
				if (!defaultPlanTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.apt.planPreview.default\" target=\"com.ibm.team.apt.ui.internal.previewPane\" workitemType=\"task\"/>"; //$NON-NLS-1$
				if (!defaultWebTabExists)
					bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.default\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\"task\"/>"; //$NON-NLS-1$
				pTypes.remove("task"); //$NON-NLS-1$
			}
			// Every remaining type, including ones with no tab of their own, gets only an inline
			// binding to the default inline tab, in sorted order. No plan binding is written for
			// these, and this loop does not check whether the default inline tab existed.
			for (final String type : pTypes)
				bindings +=  newLine + "				<workitemTypeEditorIdBinding editorId=\"com.ibm.team.workitem.web.inline.default\" target=\"com.ibm.team.workitem.web.inline\" workitemType=\""+type+"\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
			
		// The bindings, wrapped in start and end when a new block is needed, form one zero-length
		// replacement. With no binding text, the wrapper is dropped too, so no empty
		// configuration-data block is created.
		if (bindings.length() > 0)
			replacements.add(new IProcessMigrationHelper.Replacement(lastBindingEnd,lastBindingEnd,start+bindings+end));

		// Applies the collected insertions to the original text; every offset comes from the
		// single parse at the top.
		return processReplacements(specificationXml, replacements);
	}
	
	/**
	 * Replaces each presentation of the internal subscribers kind inside a presentations section
	 * with a contributor-list presentation. It rebuilds the start tag and keeps only the id and
	 * attributeId values. Only direct children of top-level section elements are examined.
	 */
	public String migrateAwaySubscribersPresentation(String specificationXml) throws TeamRepositoryException {
		// Parses the text as it is at this step, so any header tabs inserted by the previous step
		// are already part of the model.
		final IProcessConfigurationData[] configurationData = getProjectConfiguration(specificationXml);
		
		// Gets one replacement per matching presentation; the edits do not overlap because each
		// covers a different start tag.
		final SortedSet<IProcessMigrationHelper.Replacement> replacements = new TreeSet<IProcessMigrationHelper.Replacement>();
		for (final IProcessConfigurationData data : configurationData) {
			if (data.getId().equals("com.ibm.team.workitem.editor.configuration.presentations")) { //$NON-NLS-1$
				final IProcessConfigurationElement[] elements = data.getElements();
				for (int i = 0; i < elements.length; i++) {
					final ModelElement element = (ModelElement)elements[i];
			        // Elements other than sections, such as tabs and editors, are ignored, so a
			        // subscribers presentation anywhere else is left as is.
			        if ("section".equals(element.getName())) { //$NON-NLS-1$
			        	// Walks the section's child elements; grandchildren such as property
			        	// elements are not checked for the kind.
			        	for (ModelElement presentation : element.getChildElements()) {
			        		if ("com.ibm.team.workitem.kind.internal.subscribers".equals(presentation.getAttribute("kind"))) { //$NON-NLS-1$ //$NON-NLS-2$
			        			// id and attributeId are copied into the new tag only when
			        			// present, so a missing attribute is not written as an empty
			        			// value.
			        			String id = presentation.getAttribute("id"); //$NON-NLS-1$
			        			String attributeId = presentation.getAttribute("attributeId"); //$NON-NLS-1$
			        			// Slash appended to the rebuilt tag. It is set when the element's
			        			// end offset is one past its start tag end offset, as for an
			        			// element written as a single tag. The rebuilt tag then keeps that
			        			// form; an element with property children gets no slash.
			        			String guessIt = ""; //$NON-NLS-1$
			        			if (presentation.getStartTagEndOffset()+1 == presentation.getEndOffset())
			        				guessIt = "/"; //$NON-NLS-1$
			        			// Replaces the span from the element's start offset to its start
			        			// tag end offset with a freshly built tag. Attributes other than
			        			// id and attributeId in that span, including the old kind, are not
			        			// carried over. Example: no id and attributeId a give a tag with
			        			// attributeId a and the contributorList kind.
			        			replacements.add(new IProcessMigrationHelper.Replacement(presentation.getStartOffset(),presentation.getStartTagEndOffset(), 
			        					"<presentation" + (id != null ? " id=\""+ id +"\"" : "") + (attributeId != null ? " attributeId=\""+ attributeId +"\"" : "") + " kind=\"com.ibm.team.workitem.kind.contributorList\"" + guessIt));  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			        		}
			        	}
			        } 
				}
			}
		}
		
		// When no subscribers presentation matched, the set is empty and the text comes back with
		// no edits.
		return processReplacements(specificationXml, replacements);
	}

	/**
	 * Gives every editor in the presentations data a header tab. An editor that does not already
	 * reference a tab using the internalHeader layout gets a new tab reference. Matching tab
	 * definitions and one shared header section (summary, state and resolution) are inserted after
	 * the first editor element.
	 */
	public String migrateEditorHeader(String specificationXml) throws TeamRepositoryException {
		// This step runs first in the chain, so it parses the specification exactly as it was
		// received.
		final IProcessConfigurationData[] configurationData = getProjectConfiguration(specificationXml);
		
		final SortedSet<IProcessMigrationHelper.Replacement> replacements = new TreeSet<IProcessMigrationHelper.Replacement>();
		// Each presentations block is handled on its own: header ids, tab ids and the insertion
		// point are all computed per block.
		for (final IProcessConfigurationData data : configurationData) {
			if (data.getId().equals("com.ibm.team.workitem.editor.configuration.presentations")) { //$NON-NLS-1$
				final IProcessConfigurationElement[] elements = data.getElements();
				// Ids of tabs using the internalHeader layout. An editor that references any of
				// them counts as already having a header.
				Set<String> validHeaderIds = new HashSet<String>();
				// Records whether the default header section id is taken, so the new section can
				// be given a different id.
				boolean headerSectionExists = false;
				// First pass only gathers facts. Editors are handled in a second pass, because a
				// header tab can be defined after the editor that references it.
				for (int i = 0; i < elements.length; i++) {
					final ModelElement element = (ModelElement)elements[i];
					if ("tab".equals(element.getName())) { //$NON-NLS-1$
						if ("internalHeader".equals(element.getAttribute("layout"))) { //$NON-NLS-1$ //$NON-NLS-2$
							validHeaderIds.add(element.getAttribute("id")); //$NON-NLS-1$
						}
					} else if ("section".equals(element.getName())) { //$NON-NLS-1$
						if ("com.ibm.team.workitem.header.default".equals(element.getAttribute("id"))) { //$NON-NLS-1$ //$NON-NLS-2$
							headerSectionExists = true;
						}
					}
				}
				// Tab ids generated for editors that lack a header. Being a set, two editors with
				// the same id lead to one tab definition.
				Set<String> tabIds = new HashSet<String>();
				for (int i = 0; i < elements.length; i++) {
					final ModelElement element = (ModelElement) elements[i];
					if ("editor".equals(element.getName())) { //$NON-NLS-1$
						// Reset for each editor, so one editor's header does not count for
						// another.
						boolean headerConfigured = false;
						// Stops at the first child whose tabId names an internalHeader tab.
						// Children without a tabId are skipped.
						for (ModelElement editorChild : element.getChildElements()) {
							String id = editorChild.getAttribute("tabId"); //$NON-NLS-1$
							if (id != null && validHeaderIds.contains(id)) {
								headerConfigured = true;
								break;
							}
						}
						// Editors without a header tab get both the reference here and a tab
						// definition below.
						if (!headerConfigured) {
							// The new tab id is the editor id plus a fixed suffix. Example: editor
							// com.x gets tab com.x.internalHeader.
							String tabId = element.getAttribute("id") + ".internalHeader"; //$NON-NLS-1$ //$NON-NLS-2$
							tabIds.add(tabId);
							// The reference is inserted at one past the editor's start tag end
							// offset, ahead of the editor's existing children, and uses the title
							// none.
							replacements.add(new IProcessMigrationHelper.Replacement(element.getStartTagEndOffset() + 1, element.getStartTagEndOffset() + 1, getNewLine(specificationXml)
									+ "					<tab tabId=\"" + tabId + "\" title=\"none\"/>"));
						}
					}
				}
				// Definitions are written only when at least one editor needed a header.
				if (!tabIds.isEmpty()) {
					String sectionId = "com.ibm.team.workitem.header.default"; //$NON-NLS-1$
					// When the default header section already exists, the new section gets the
					// suffix 2, and the new tabs point to it rather than the existing one.
					// Example: com.ibm.team.workitem.header.default becomes
					// com.ibm.team.workitem.header.default2.
					if (headerSectionExists) {
						sectionId += "2";
					}
					String header = ""; //$NON-NLS-1$

					// One internalHeader tab per generated id, each referencing the single shared
					// section. HashSet iteration leaves the order of these definitions
					// unspecified.
					for (String tabId : tabIds) {
						header += getNewLine(specificationXml) + "				<tab id=\"" + tabId + "\" layout=\"internalHeader\">" + getNewLine(specificationXml)
								+ "					<section sectionId=\"" + sectionId + "\" title=\"none\"/>" + getNewLine(specificationXml) + "				</tab>";
					}
					// Shared header content: the summary attribute, a separator, then workflow
					// state and resolution with their labels hidden.
					final String headerSection = 
							getNewLine(specificationXml)
							+ "				<section id=\"" + sectionId + "\">"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "					<presentation attributeId=\"com.ibm.team.workitem.attribute.summary\"/>"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "					<presentation kind=\"com.ibm.team.workitem.kind.separator\"/>"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "					<presentation kind=\"com.ibm.team.workitem.kind.workflow.state\">"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "						<property key=\"labelVisible\" value=\"false\"/>"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "					</presentation>"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "					<presentation kind=\"com.ibm.team.workitem.kind.workflow.resolution\">"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "						<property key=\"labelVisible\" value=\"false\"/>"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "					</presentation>"+ getNewLine(specificationXml) //$NON-NLS-1$
							+ "				</section>"; //$NON-NLS-1$
					// The definitions are placed at the end offset of the first editor element in
					// the block. break makes sure they are added only once, even when several
					// editors got references.
					for (int i = 0; i < elements.length; i++) {
						final ModelElement element = (ModelElement)elements[i];
						if ("editor".equals(element.getName())) { //$NON-NLS-1$
							
							// Zero-length insertion. It is distinct from the reference insertions,
							// which sit inside editor start tags rather than after editor ends.
							replacements.add(new IProcessMigrationHelper.Replacement(element.getEndOffset(),element.getEndOffset(),header + headerSection));
							break;
						}
					}
				}
			}
		}
		// Tab-reference insertions and definition insertions from every presentations block are
		// applied together in this one call.
		return processReplacements(specificationXml, replacements);
	}

	/**
	 * Parses the XML with the inherited createSpecificationModel and returns the configuration
	 * data under the project configuration. It returns an empty array when the project
	 * configuration or its data is absent, so the callers' loops simply do nothing.
	 */
	private IProcessConfigurationData[] getProjectConfiguration(final String specificationXml) throws TeamRepositoryException {
		final ProcessSpecificationModel model = createSpecificationModel(specificationXml);
		DataElement data = null;
		// Specifications without a project configuration element yield null here and therefore the
		// empty array.
		final ProjectConfigurationElement projectConfiguration = model.getProjectConfiguration();
		if (projectConfiguration != null)
			data = projectConfiguration.getData();
		return data != null ? data.getConfigurationData() : new IProcessConfigurationData[0];
	}
	
	/**
	 * Resolves resource bundle strings with a fixed locale fallback order. One instance is created
	 * per plan-preview migration call, holding the project area locale when there is one.
	 */
	static class Localizer {
		/**
		 * Holds zero or one locale: the project area locale when known, otherwise an empty list,
		 * so lookup starts directly at the default locale.
		 */
		private List<ULocale> fLocales;

		/**
		 * Private constructor: instances come only from inside the enclosing class.
		 */
		private Localizer(ULocale projectAreaLocale) {
			if (projectAreaLocale != null)
				fLocales = Collections.singletonList(projectAreaLocale);
			else
				fLocales = Collections.emptyList();
		}

		/**
		 * Tries each configured locale, then the ICU default ULocale, then English, and returns
		 * the first string found. A MissingResourceException from the bundle or key lookup moves
		 * on to the next locale. Example: key K missing everywhere returns !K!.
		 */
		public String getString(Class<?> messages, String bundleName, String key) {
			// At most one iteration, because fLocales is either a singleton or empty.
			for (ULocale next : fLocales) {
				try {
					return getString(messages, bundleName, key, next);
				} catch (MissingResourceException e) {
					// nothing to do here
				}
			}

			// The default locale is tried even when it equals the project locale that already
			// failed; the repeat only costs a second lookup.
			try {
				return getString(messages, bundleName, key, ULocale.getDefault());
			} catch (MissingResourceException e) {
				// nothing to do here
			}

			// fallback, if nothing found:
			try {
				// English is the final attempt before giving up.
				return getString(messages, bundleName, key, ULocale.ENGLISH);
			} catch (MissingResourceException e) {
				// nothing to do here
			}

			// Marker result when every lookup fails, so a missing key shows up as text in the
			// generated XML instead of throwing.
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}

		/**
		 * Loads the bundle through the class loader of the given messages class, so bundles next
		 * to that class are found. ResourceBundle.getBundle also applies its own parent-locale
		 * chain inside each attempt.
		 */
		private String getString(Class<?> messages, String bundleName, String key, ULocale locale) {
			ClassLoader classLoader = messages.getClassLoader();
			// The ICU locale is converted to a java.util.Locale because ResourceBundle only
			// accepts the standard type.
			ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName, locale.toLocale(), classLoader);
			return resourceBundle.getString(key);
		}
	}
}
