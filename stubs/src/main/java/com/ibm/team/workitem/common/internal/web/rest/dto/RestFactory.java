// Stand-in for the host platform's RestFactory: creates the DTOs (plain beans) of its package.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Makes each DTO of this package with its no-argument constructor, so every call gives a new,
 * empty bean and nothing is cached or shared; eINSTANCE is one shared factory built when the class
 * loads, and the factory keeps no state of its own.
 */
public class RestFactory {

	public static final RestFactory eINSTANCE = new RestFactory();

	public AccessContextDTO createAccessContextDTO() {
		return new AccessContextDTO();
	}

	public ApprovalDTO createApprovalDTO() {
		return new ApprovalDTO();
	}

	public ApprovalDescriptorDTO createApprovalDescriptorDTO() {
		return new ApprovalDescriptorDTO();
	}

	public AttachmentDTO createAttachmentDTO() {
		return new AttachmentDTO();
	}

	public CategoryDTO createCategoryDTO() {
		return new CategoryDTO();
	}

	public ChangeDTO createChangeDTO() {
		return new ChangeDTO();
	}

	public CommentDTO createCommentDTO() {
		return new CommentDTO();
	}

	public ContentDTO createContentDTO() {
		return new ContentDTO();
	}

	public ContributorDTO createContributorDTO() {
		return new ContributorDTO();
	}

	public EditorPresentationDTO createEditorPresentationDTO() {
		return new EditorPresentationDTO();
	}

	public EmailTemplateDTO createEmailTemplateDTO() {
		return new EmailTemplateDTO();
	}

	public InlineLinkDTO createInlineLinkDTO() {
		return new InlineLinkDTO();
	}

	public IterationDTO createIterationDTO() {
		return new IterationDTO();
	}

	public LinkDTO createLinkDTO() {
		return new LinkDTO();
	}

	public LinkDetectionConfigDTO createLinkDetectionConfigDTO() {
		return new LinkDetectionConfigDTO();
	}

	public LinkTypeDTO createLinkTypeDTO() {
		return new LinkTypeDTO();
	}

	public ListDTO createListDTO() {
		return new ListDTO();
	}

	public MailConfigDTO createMailConfigDTO() {
		return new MailConfigDTO();
	}

	public MultiOperationReportDTO createMultiOperationReportDTO() {
		return new MultiOperationReportDTO();
	}

	public OperationReportDTO createOperationReportDTO() {
		return new OperationReportDTO();
	}

	public PagePresentationDTO createPagePresentationDTO() {
		return new PagePresentationDTO();
	}

	public PresentationDTO createPresentationDTO() {
		return new PresentationDTO();
	}

	public ProcessAreaDTO createProcessAreaDTO() {
		return new ProcessAreaDTO();
	}

	public ProjectAreaDTO createProjectAreaDTO() {
		return new ProjectAreaDTO();
	}

	public QuickInformationDTO createQuickInformationDTO() {
		return new QuickInformationDTO();
	}

	public ReleaseDTO createReleaseDTO() {
		return new ReleaseDTO();
	}

	public ReportInfoDTO createReportInfoDTO() {
		return new ReportInfoDTO();
	}

	public SectionPresentationDTO createSectionPresentationDTO() {
		return new SectionPresentationDTO();
	}

	public SimpleMementoDTO createSimpleMementoDTO() {
		return new SimpleMementoDTO();
	}

	public TimeCodeDTO createTimeCodeDTO() {
		return new TimeCodeDTO();
	}

	public TimeSheetEntryDTO createTimeSheetEntryDTO() {
		return new TimeSheetEntryDTO();
	}

	public UIItemSetDTO createUIItemSetDTO() {
		return new UIItemSetDTO();
	}

	public WikiDTO createWikiDTO() {
		return new WikiDTO();
	}

	public WorkItemCategoryDTO createWorkItemCategoryDTO() {
		return new WorkItemCategoryDTO();
	}

	public WorkItemDTO createWorkItemDTO() {
		return new WorkItemDTO();
	}

	public WorkItemEditableProperties createWorkItemEditableProperties() {
		return new WorkItemEditableProperties();
	}

	public WorkItemLinkDTO createWorkItemLinkDTO() {
		return new WorkItemLinkDTO();
	}

	public WorkItemSummaryDTO createWorkItemSummaryDTO() {
		return new WorkItemSummaryDTO();
	}

	public WorkItemSummaryPage createWorkItemSummaryPage() {
		return new WorkItemSummaryPage();
	}

	public WorkItemTeamAreaDTO createWorkItemTeamAreaDTO() {
		return new WorkItemTeamAreaDTO();
	}

	public WorkItemTimeLineDTO createWorkItemTimeLineDTO() {
		return new WorkItemTimeLineDTO();
	}

	public EmailTemplateEvaluationResultRestDTO createEmailTemplateEvaluationResultRestDTO() {
		return new EmailTemplateEvaluationResultRestDTO();
	}
}
