// Stand-in for the host platform's RestFactory: creates the DTOs (plain beans) of its package.
package com.ibm.team.workitem.common.internal.query.rest.dto;

/**
 * Each create method returns a new plain bean from its no-argument constructor, and eINSTANCE is
 * one shared instance of this class; the platform's factory is EMF-generated and creates EMF model
 * objects, which this one does not.
 */
public class RestFactory {

	public static final RestFactory eINSTANCE = new RestFactory();

	public AttributeDTO createAttributeDTO() {
		return new AttributeDTO();
	}

	public AttributeExpressionDTO createAttributeExpressionDTO() {
		return new AttributeExpressionDTO();
	}

	public ColumnHeaderDTO createColumnHeaderDTO() {
		return new ColumnHeaderDTO();
	}

	public EditableQueryDTO createEditableQueryDTO() {
		return new EditableQueryDTO();
	}

	public ExpressionDTO createExpressionDTO() {
		return new ExpressionDTO();
	}

	public GroupCountDTO createGroupCountDTO() {
		return new GroupCountDTO();
	}

	public HistogramDTO createHistogramDTO() {
		return new HistogramDTO();
	}

	public ListDTO createListDTO() {
		return new ListDTO();
	}

	public OperationReportDTO createOperationReportDTO() {
		return new OperationReportDTO();
	}

	public OperatorDTO createOperatorDTO() {
		return new OperatorDTO();
	}

	public PresentationDTO createPresentationDTO() {
		return new PresentationDTO();
	}

	public ProjectAreaDTO createProjectAreaDTO() {
		return new ProjectAreaDTO();
	}

	public QueryDTO createQueryDTO() {
		return new QueryDTO();
	}

	public ReportInfoDTO createReportInfoDTO() {
		return new ReportInfoDTO();
	}

	public ResultRowDTO createResultRowDTO() {
		return new ResultRowDTO();
	}

	public ResultSetDTO createResultSetDTO() {
		return new ResultSetDTO();
	}

	public ScopedQueriesDTO createScopedQueriesDTO() {
		return new ScopedQueriesDTO();
	}

	public SortCriteriaDTO createSortCriteriaDTO() {
		return new SortCriteriaDTO();
	}

	public SortOrderDTO createSortOrderDTO() {
		return new SortOrderDTO();
	}

	public StatusDTO createStatusDTO() {
		return new StatusDTO();
	}

	public TermDTO createTermDTO() {
		return new TermDTO();
	}

	public TreeDTO createTreeDTO() {
		return new TreeDTO();
	}

	public UIItemDTO createUIItemDTO() {
		return new UIItemDTO();
	}

	public ValueProviderDTO createValueProviderDTO() {
		return new ValueProviderDTO();
	}

	public VariableDTO createVariableDTO() {
		return new VariableDTO();
	}

	public WorkItemTemplateDTO createWorkItemTemplateDTO() {
		return new WorkItemTemplateDTO();
	}
}
