/*
 * Turns a work item expression tree into a repository query: the visitor walks the tree and stores
 * each node's predicate in fPredicate, and parent nodes read that field right after visiting a
 * child. Attribute tests are delegated to AttributeOperation through a TransformationContext. That
 * context adds arguments to one lazily created IQuery and parameters to one shared list. Link
 * attributes become EXISTS subqueries over the link model, and full-text and duplicate searches
 * become item-id IN lists whose scores are collected in fScores. Three static entry points create
 * a transformer, let the expression accept it, and return either an ASTExpression or a bare
 * predicate with its parameters.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.icu.util.TimeZone;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel.AuditableLinkQueryModel;
import com.ibm.team.links.internal.links.query.BaseReferenceQueryModel;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.query.BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseStringExtensionEntryQueryModel.ManyStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.QueryException;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.ProgressExpressionVisitor;
import com.ibm.team.workitem.common.expression.SelectClause;
import com.ibm.team.workitem.common.expression.SimilarityExpression;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.Term.Operator;
import com.ibm.team.workitem.common.expression.VariableAttributeExpression;
import com.ibm.team.workitem.common.expression.WorkItemExpression;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import com.ibm.team.workitem.common.internal.expression.ASTExpression;
import com.ibm.team.workitem.common.internal.expression.ITransformationContext;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableReferenceAttribute;
import com.ibm.team.workitem.common.internal.expression.Scores;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel;
import com.ibm.team.workitem.common.internal.query.LinkExistsOperation;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.QueryableAttributePath;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.lucene.FulltextHelper;
import com.ibm.team.workitem.service.internal.urlrewriter.WorkItemURLRewriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Transform a work item expression into a server side query AST
 */
public class ASTTransformer extends ProgressExpressionVisitor {

	/**
	 * No options: default behavior
	 */
	public static final int OPTIONS_DEFAULT = 0;
	
	/**
	 * Ignore sort attributes of the Select Clause
	 */
	public static final int OPTIONS_IGNORE_ORDER = 1 << 1;
	
	/**
	 * Ignore Grouping criterion
	 */
	public static final int OPTIONS_IGNORE_GROUPING = 1 << 2;
	
	/**
	 * Ignore Fields selection (result shape)
	 */
	public static final int OPTIONS_IGNORE_FIELDS = 1 << 3;
	
	/**
	 * Shortcut for Ignoring anything that is not the Work item predicate
	 */
	public static final int OPTIONS_PREDICATE_ONLY = OPTIONS_IGNORE_ORDER | OPTIONS_IGNORE_GROUPING | OPTIONS_IGNORE_FIELDS;
	
	/**
	 * Chooses the factory used by createQuery and sets the data-query flag passed to
	 * ASTExpression: DEFAULT builds an item query over an IItemQueryModel, and DATA builds a data
	 * query.
	 */
	private static enum QueryType {
		DATA,
		DEFAULT
	}
	/**
	 * createScoredPredicate falls back to an equality test on this fixed id when no scored id is
	 * left, which gives the "matching no item" predicate described in its doc.
	 */
	private final static UUID INEXISTENT_ITEM_ID = UUID.valueOf("_Pb1foPtiEdy2f5Wn3rFSQA");
	
	/**
	 * Per-attribute context handed to AttributeOperation.getPredicate. It holds the root item
	 * model, a ReferencePath from the given query model to the attribute, and the normalized
	 * value. Requests for the query, parameters, auditable access and time zone are forwarded to
	 * the enclosing transformer, so every operation adds to the same query and parameter list.
	 */
	@SuppressWarnings("deprecation")
	public class TransformationContext implements ITransformationContext {

		/**
		 * Root item model; only a WorkItemQueryModel yields the state extensions that the
		 * like-predicate builders need.
		 */
		private final IItemQueryModel fItemQueryModel;
		private final Object fValue;
		/**
		 * Resolves the attribute to a field or a reference below the query model passed to the
		 * constructor.
		 */
		private final ReferencePath fPath;
		private final IQueryableAttribute fAttribute;

		/**
		 * @param queryModel
		 * @param attribute
		 * @param value
		 */
		public TransformationContext(IItemQueryModel root, IDynamicQueryModel queryModel, IQueryableAttribute attribute, Object value) {
			fItemQueryModel = root;
			fPath = new ReferencePath(queryModel, attribute);
			fValue = massage(value);
			fAttribute = attribute;
		}

		/**
		 * Normalizes recursively: a collection becomes an ItemHandleAwareHashSet of normalized
		 * elements, an Identifier becomes its string identifier, and anything else, null included,
		 * is returned unchanged. Example: a list holding two Identifiers becomes a set of their
		 * string identifiers.
		 */
		private Object massage(Object value) {
			if (value instanceof Collection<?>) {
				Collection<Object> values = new ItemHandleAwareHashSet<Object>();
				for (Object value2 : (Collection<?>) value) {
					values.add(massage(value2));
				}
				return values;
			}
			if (value instanceof Identifier<?>) {
				return ((Identifier<?>) value).getStringIdentifier();
			}
			return value;
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		public boolean isField() {
			return fPath.isField();
		}

		/**
		 * {@inheritDoc}
		 */
		public IField getField() {
			return fPath.getField();
		}

		/**
		 * {@inheritDoc}
		 */
		public IField getField(String identifier) {
			// Looks up the identifier on the parent of the attribute's path, so it finds a field
			// beside the attribute rather than one below it.
			IDynamicQueryModel queryModel = fPath.getParentReference();
			return queryModel.getField(identifier);
		}

		/**
		 * {@inheritDoc}
		 */
		public IDynamicQueryModel getReference(boolean cast) {
			return fPath.getReference(cast);
		}

		/**
		 * {@inheritDoc}
		 */
		public IDynamicQueryModel getReference() {
			return fPath.getReference();
		}

		/**
		 * {@inheritDoc}
		 */
		public IDynamicQueryModel getReference(String identifier) {
			// Like getField(String), this resolves against the attribute's parent model, not the
			// attribute's own reference.
			IDynamicQueryModel queryModel = fPath.getParentReference();
			return queryModel.getReference(identifier);
		}
		
		public IDynamicQueryModel getStateExtensionQueryModel() {
			return fPath.getStateExtensionQueryModel();
		}
		
		/**
		 * Creates a new string argument on the shared query and queues the attribute identifier as
		 * a parameter in the same step, so the key argument and its value are added together.
		 */
		public IStringInputArg createStateExtensionKey() {
			IStringInputArg key = getQuery().newStringArg();
			addParameter(getAttribute().getIdentifier());
			return key;
		}
		
		/**
		 * Returns null unless the root model is a WorkItemQueryModel; the like builders then throw
		 * QueryException.
		 */
		private IStateExtensions getStateExtension() {
			return fItemQueryModel instanceof WorkItemQueryModel ? 
					ReferencePath.getStateExtensions((WorkItemQueryModel)fItemQueryModel, fAttribute) 
					: null;
		}
		
		@Deprecated
		public IPredicate createOldStateExtensionPredicate(IPredicate valuePredicate) {
			// Builds a key equality on the state extension entries, with the attribute identifier
			// queued as that argument's parameter. The result is ANDed with valuePredicate when
			// one is given, otherwise returned alone.
			IDynamicQueryModel queryModel = getStateExtensionQueryModel();
			IStringField keyField = (IStringField) queryModel.getField("key"); //$NON-NLS-1$
			IPredicate keyPredicate = keyField._eq(getQuery().newStringArg());
			addParameter(fAttribute.getIdentifier());
			return valuePredicate == null ? keyPredicate : (keyPredicate._and(valuePredicate));
		}
		
		/**
		 * Case-insensitive like on the attribute's state extension, using an explicit escape
		 * character. Medium-string extension models are checked before string extension models,
		 * and any other model throws. No parameter is queued here for the new pattern argument.
		 */
		public IPredicate createIgnoreCaseLikePredicate(char escapeCharacter) {
			IPredicate predicate = null;
			IStateExtensions stateExtension = getStateExtension();
			if (stateExtension instanceof ManyMediumStringExtensionEntryQueryModel) {
				predicate = ((ManyMediumStringExtensionEntryQueryModel)stateExtension)._ignoreCaseLike(getAttribute().getIdentifier(), 
						getQuery().newStringArg(), 
						escapeCharacter);
			} else if (stateExtension instanceof ManyStringExtensionEntryQueryModel) {
				predicate = ((ManyStringExtensionEntryQueryModel)stateExtension)._ignoreCaseLike(getAttribute().getIdentifier(), 
						getQuery().newStringArg(), 
						escapeCharacter);
			} else {
				throw new QueryException("Like predicate is not supported on this query model - " + fItemQueryModel.toString());
			}

			return predicate;
		}
		
		/**
		 * Same model checks as the overload above, with no escape character passed.
		 */
		public IPredicate createIgnoreCaseLikePredicate() {
			IPredicate predicate = null;
			IStateExtensions stateExtension = getStateExtension();
			if (stateExtension instanceof ManyMediumStringExtensionEntryQueryModel) {
				predicate = ((ManyMediumStringExtensionEntryQueryModel)stateExtension)._ignoreCaseLike(getAttribute().getIdentifier(), 
						getQuery().newStringArg());
			} else if (stateExtension instanceof ManyStringExtensionEntryQueryModel) {
				predicate = ((ManyStringExtensionEntryQueryModel)stateExtension)._ignoreCaseLike(getAttribute().getIdentifier(), 
						getQuery().newStringArg());
			} else {
				throw new QueryException("Like predicate is not supported on this query model - " + fItemQueryModel.toString());
			}

			return predicate;
		}
		
		/**
		 * Plain _like counterpart of createIgnoreCaseLikePredicate(char), with the same model
		 * checks and the same QueryException on other models.
		 */
		public IPredicate createLikePredicate(char escapeCharacter) {
			IPredicate predicate = null;
			IStateExtensions stateExtension = getStateExtension();
			if (stateExtension instanceof ManyMediumStringExtensionEntryQueryModel) {
				predicate = ((ManyMediumStringExtensionEntryQueryModel)stateExtension)._like(getAttribute().getIdentifier(), 
						getQuery().newStringArg(), 
						escapeCharacter);
			} else if (stateExtension instanceof ManyStringExtensionEntryQueryModel) {
				predicate = ((ManyStringExtensionEntryQueryModel)stateExtension)._like(getAttribute().getIdentifier(), 
						getQuery().newStringArg(), 
						escapeCharacter);
			} else {
				throw new QueryException("Like predicate is not supported on this query model - " + fItemQueryModel.toString());
			}

			return predicate;
		}
		
		/**
		 * Plain _like with no escape character; it fails on the same models as the other like
		 * builders.
		 */
		public IPredicate createLikePredicate() {
			IPredicate predicate = null;
			IStateExtensions stateExtension = getStateExtension();
			if (stateExtension instanceof ManyMediumStringExtensionEntryQueryModel) {
				predicate = ((ManyMediumStringExtensionEntryQueryModel)stateExtension)._like(getAttribute().getIdentifier(), 
						getQuery().newStringArg());
			} else if (stateExtension instanceof ManyStringExtensionEntryQueryModel) {
				predicate = ((ManyStringExtensionEntryQueryModel)stateExtension)._like(getAttribute().getIdentifier(), 
						getQuery().newStringArg());
			} else {
				throw new QueryException("Like predicate is not supported on this query model - " + fItemQueryModel.toString());
			}

			return predicate;
		}
		
		/**
		 * For state-extension attributes, ANDs a key-exists test onto the predicate, with a new
		 * key argument bound to the attribute identifier. Other attributes get the predicate back
		 * unchanged.
		 */
		public IPredicate adaptLikePredicateForInversion(IPredicate predicate) {
			if (getAttribute().isStateExtension()) {
				IStringInputArg key = createStateExtensionKey();
				predicate = predicate._and(getStateExtensionQueryModel()._keyExists(key));
			}
			return predicate;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Object getValue() {
			return fValue;
		}

		/**
		 * {@inheritDoc}
		 */
		public IQuery getQuery() {
			// Uses the outer transformer's lazily created query, so arguments created here belong
			// to the query that getASTExpression later filters.
			return ASTTransformer.this.getQuery();
		}

		/**
		 * {@inheritDoc}
		 */
		public void addParameter(Object parameter) {
			// Appends in call order to the transformer's single list, which is what
			// getASTExpression exposes and createPredicate copies out.
			fParameters.add(parameter);
		}

		/**
		 * {@inheritDoc}
		 */
		public void addLikeParameter(String likePattern, String value) {
			// Escapes value and formats it into likePattern before queuing it; see
			// computeLikeParameter for a worked example.
			addParameter(ASTTransformer.computeLikeParameter(likePattern, value));
		}

		public IAuditableCommon getAuditableCommon() {
			return fContext.getAuditableCommon();
		}

		public TimeZone getTimeZone() {
			return fContext.getTimeZone();
		}

		public IQueryableAttribute getAttribute() {
			return fAttribute;
		}
		
	};
	
	private final boolean fHasProjectAreaContextId = false;
	
	/**
	 * Source of attribute resolution, resolved values, the permission context, auditable access
	 * and the time zone.
	 */
	private final IEvaluationContext fContext;
	private final IFullTextService fFullTextService;
	/**
	 * Parameters queued by every TransformationContext, in order; getASTExpression exposes them
	 * read-only and createPredicate copies them to the caller.
	 */
	private final List<Object> fParameters;
	/**
	 * Scores of the ids kept by createScoredPredicate, plus the raw result total when results were
	 * cut.
	 */
	private final Scores fScores;
	/**
	 * Work item until a SelectClause replaces it; getRootQueryModel reads it only while no root
	 * model is cached.
	 */
	private IItemType fQueryItemType;
	/**
	 * The visitor's result slot: each visit stores its predicate here and parents such as
	 * visit(Term) read it right after visiting a child. Null means no condition.
	 */
	private IPredicate fPredicate;
	private final QueryType fQueryType;
	/**
	 * Created on the first getQuery call unless createPredicate injects one.
	 */
	private IQuery fQuery;
	/**
	 * Cached on first use, so a SelectClause visited after that no longer changes it.
	 */
	private IDynamicQueryModel fRootQueryModel;
	/**
	 * Bit set of OPTIONS_ flags, tested by isOptionSet.
	 */
	private final int fOptions;
	/**
	 * Upper bound on how many results of one full-text or duplicate search become ids.
	 */
	private final int fMaxFullTextResults;

	/**
	 * @param context needed to resolve QueryableAttributes
	 * @param fullTextService
	 * @param maxFullTextResults
	 */
	public ASTTransformer(IEvaluationContext context, IFullTextService fullTextService, int maxFullTextResults, QueryType type, int options) {
		fContext = context;
		fFullTextService = fullTextService;
		fParameters = new ArrayList<Object>();
		fScores = new Scores();
		fQueryType = type;
		fOptions = options;
		fQueryItemType = IWorkItem.ITEM_TYPE;
		fMaxFullTextResults = maxFullTextResults;
	}

	/**
	 * Folds the child predicates from left to right with the term's operator, so a OR b OR c
	 * becomes ((a or b) or c). A child whose visit leaves fPredicate null, such as an empty value
	 * collection, is skipped; if every child is null the term yields null. Returns false after
	 * visiting the children itself.
	 */
	public boolean visit(Term term, IProgressMonitor monitor) throws TeamRepositoryException {
		IPredicate predicate = null;
		// getExpressions has already merged eligible attribute expressions, so one child may carry
		// several values.
		for (Expression subexpression : getExpressions(term, monitor)) {
			subexpression.accept(this, monitor);
			if (predicate == null) {
				predicate = fPredicate;
			} else if (fPredicate != null) {
				// Only AND is tested for; any other term operator combines with OR.
				predicate = term.getOperator() == Operator.AND ? predicate._and(fPredicate) : predicate._or(fPredicate);
			}
		}
		fPredicate = predicate;
		return false;
	}

	@Override
	public boolean visit(AttributeExpression expression, IProgressMonitor monitor) throws TeamRepositoryException {
		IQueryableAttribute attribute = expression.getAttribute(fContext, new NullProgressMonitor());
		AttributeOperation operator = expression.getOperation();
		Object value = expression.getResolvedValue(fContext, new NullProgressMonitor());
		// A one-element collection is unwrapped to its element. An empty or larger collection is
		// kept whole when the operator supports multi-value predicates. Otherwise it is expanded
		// per value, and an empty collection then yields a null predicate.
		if (value instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>) value;
			if (collection.size() == 1) {
				/* collection with one element -> the element: EQUALS for instance */
				value = collection.iterator().next();
			} else {
				// The values are expanded into one expression each, joined as createMultiValueTerm
				// decides and visited recursively, and the method returns before the link or plain
				// handling below.
				if (!operator.supportsMultiValuesPredicate(attribute)) {
					fPredicate = createCollectionPredicate(attribute, operator, collection, monitor);
					return false;
				}
			}
		}
		/* special case for link under _this */
		IQueryableAttribute root = QueryableAttributePath.getRoot(attribute);
		if (root instanceof QueryableLinkAttribute) {
			QueryableLinkAttribute linkAttribute = (QueryableLinkAttribute) root;
			IEndPointDescriptor endPointDescriptor = linkAttribute.getEndPointDescriptor();
			IPredicate linkPredicate = getLinkPredicate(endPointDescriptor, attribute, operator, value, monitor);
			/* links for workitems are managed by hand */
			if (WorkItemLinkTypes.isSymmetric(endPointDescriptor)) {
				ILinkType linkType = endPointDescriptor.getLinkType();
				IEndPointDescriptor oppositeEndPointDescriptor = endPointDescriptor.isSource() ? linkType.getTargetEndPointDescriptor() 
					: linkType.getSourceEndPointDescriptor();
				IPredicate reversePredicate = getLinkPredicate(oppositeEndPointDescriptor, attribute, operator, value, monitor);
				// Not-exists must hold at both ends, so the two sides are ANDed; every other
				// operation accepts a match at either end, so they are ORed.
				if (AttributeOperation.LINK_NOT_EXISTS.equals(operator)) {
					/* not exist means neither in source or target */
					fPredicate = linkPredicate._and(reversePredicate);
				} else {
					/* for any operation other than !test, we must consider both ends */
					fPredicate = linkPredicate._or(reversePredicate);
				}
			} else {
				fPredicate = linkPredicate;
			}
		} else {
			// Non-link attributes are resolved against the root model of the current query item
			// type.
			fPredicate = createExpressionPredicate(ReferencePath.getItemQueryModel(fQueryItemType), getRootQueryModel(), getItemIdField(), attribute, operator, value, monitor);
		}
		return super.visit(expression, monitor);
	}

	/**
	 * Builds EXISTS over the link model: a row whose name equals the link type id and whose
	 * archived flag is false, optionally constrained on the linked item, and correlated to the
	 * root item id.
	 */
	private IPredicate getLinkPredicate(IEndPointDescriptor endPointDescriptor, IQueryableAttribute attribute, AttributeOperation operator, Object value, IProgressMonitor monitor) throws TeamRepositoryException {
		String linkTypeId = endPointDescriptor.getLinkType().getLinkTypeId();
		AuditableLinkQueryModel linkModel = AuditableLinkQueryModel.ROOT;
		IPredicate predicate = linkModel.name()._eq(linkTypeId)._and(linkModel.archived()._eq(false));
		// Existence operations need only the link row; all other operations also constrain the
		// item at the far end.
		if (!(operator instanceof LinkExistsOperation)) {
			IQueryableAttribute targetAttribute = attribute;
			// A link attribute is replaced by its reference attribute, so the test applies to the
			// linked item's attribute rather than to the link itself.
			if (targetAttribute instanceof QueryableLinkAttribute) {
				targetAttribute = ((QueryableLinkAttribute)targetAttribute).getReferenceQueryableAttribute();
			}
			
			IPredicate acceptPredicate;
			IQueryableAttribute parent = targetAttribute.getParent();
			// A reference-attribute parent means the attribute is tested on the link query model
			// itself. Otherwise it is tested on the referenced item model, reached through the
			// link's reference.
			if (parent instanceof QueryableReferenceAttribute) {
				//reference query model predicate!
				acceptPredicate = getLinkPredicateFromReferenceQueryModel(endPointDescriptor, 
						targetAttribute, 
						operator, 
						value, 
						monitor);
			} else {
				IItemQueryModel itemQueryModel = getTargetQueryModel(endPointDescriptor);
				IDynamicQueryModel queryModel = AbstractQueryPathModel.getImplementation(itemQueryModel);
				acceptPredicate = createExpressionPredicate(itemQueryModel, queryModel, getItemIdField(), targetAttribute, operator, value, monitor);
			}
			predicate = predicate._and(acceptPredicate);
		}
		// The queried item sits at the opposite end from the descriptor: for a target descriptor
		// it must be the link's source item, otherwise the link's target item.
		IUUIDField rhs = endPointDescriptor.isTarget() ? linkModel.sourceRef().referencedItem().itemId() : linkModel.targetRef().referencedItem().itemId();
		IItemQueryModel queryModel = ReferencePath.getItemQueryModel(fQueryItemType);
		predicate = queryModel._exists(linkModel, getItemIdField(), rhs, predicate);
		// The negation wraps the whole EXISTS, so "no such link" is expressed rather than "a link
		// that fails the test".
		if (operator instanceof LinkExistsOperation && operator.isNegation()) {
			/* top level predicate = NOT EXISTS(SELECT 1 FROM IWS_LINK_T WHERE ...), not EXISTS(... NOT(...)) */
			predicate = predicate._not();
		}
		return predicate;
	}
	
	
	/**
	 * Builds the operation's predicate with a context rooted at the link query model, so the
	 * attribute path starts at the link row.
	 */
	private IPredicate getLinkPredicateFromReferenceQueryModel(
			IEndPointDescriptor endPointDescriptor, IQueryableAttribute referenceQueryableAttribute,
			AttributeOperation operator, Object value, IProgressMonitor monitor) throws TeamRepositoryException {
		AuditableLinkQueryModel linkModel = AuditableLinkQueryModel.ROOT;
		IDynamicQueryModel queryModel = AbstractQueryPathModel.getImplementation(linkModel);	
		ITransformationContext context = new TransformationContext(linkModel, queryModel, referenceQueryableAttribute, value);
		return operator.getPredicate(context, monitor);
	}

	public boolean visit(VariableAttributeExpression expression, IProgressMonitor monitor) throws TeamRepositoryException {
		return visit((AttributeExpression) expression, monitor);
	}

	@Override
	public boolean visit(SelectClause selectClause, IProgressMonitor monitor) throws TeamRepositoryException {
		// getRootQueryModel caches the model of whatever item type is set when it is first called.
		// This assignment therefore affects the query only if it happens before that first call.
		fQueryItemType = selectClause.getItemType();
		return super.visit(selectClause, monitor);
	}

	@Override
	public boolean visit(SortCriteria sortCriteria, IProgressMonitor monitor) throws TeamRepositoryException {
		// Skipped entirely when OPTIONS_IGNORE_ORDER is set, as it is for createPredicate; each
		// criterion otherwise adds one ordering to the shared query.
		if (!isOptionSet(OPTIONS_IGNORE_ORDER)) {
			IQueryableAttribute attribute = sortCriteria.getAttribute(fContext, monitor);
			if (attribute.isStateExtension()) {
				// State-extension attributes sort by their sort identifier on the work item
				// extension model; a null key or null model adds no ordering.
				IStateExtensions extensionModel = ReferencePath.getStateExtensions(BaseWorkItemQueryModel.WorkItemQueryModel.ROOT, attribute);
				orderBy(getQuery(), extensionModel, attribute.getSortIdentifier(), sortCriteria.isAscending());
			} else {
				// getSortField returns null for an attribute without a sort identifier, and
				// orderBy then leaves the query unchanged.
				IField field = getSortField(attribute);
				orderBy(getQuery(), field, sortCriteria.isAscending());
			}
		}
		return super.visit(sortCriteria, monitor);
	}

	@Override
	public boolean visit(SimilarityExpression similarityExpression, IProgressMonitor monitor) throws TeamRepositoryException {
		// Replaces fPredicate with an id IN list of likely duplicates of the given summary and
		// content, leaving out the expression's own item.
		fPredicate = createPotentialDuplicatePredicate(similarityExpression, getItemIdField(), monitor);
		return super.visit(similarityExpression, monitor);
	}

	@Override
	public boolean visit(WorkItemExpression itemExpression, IProgressMonitor monitor) throws TeamRepositoryException {
		// Searches duplicates of the referenced work item by reference; no handle is passed to
		// createScoredPredicate for exclusion.
		fPredicate = createPotentialDuplicatePredicate(itemExpression, getItemIdField(), monitor);
		return super.visit(itemExpression, monitor);
	}

	/**
	 * Returns the term's children with eligible attribute expressions grouped by attribute and
	 * operation, each group merged into one expression whose value is the set of all the group's
	 * values. Example: state = a OR state = b becomes one expression with value {a, b}. Unmerged
	 * expressions come first, then the groups.
	 */
	private List<Expression> getExpressions(Term term, IProgressMonitor monitor) throws TeamRepositoryException {
		final List<Expression> expressions = new ArrayList<Expression>();
		final AttributeExpressionMapper expressionMap = new AttributeExpressionMapper();
		for (final Expression expression : term.getExpressions()) {
			if (expression instanceof AttributeExpression) {
				/* defer resolving */
				if (canPrepareMultiValuesPredicate(term.getOperator(), (AttributeExpression) expression)) {
					expressionMap.addExpression((AttributeExpression) expression);
					continue;
				}
			}
			expressions.add(expression);
		}
		for (List<AttributeExpression> list : expressionMap.getExpressions()) {
			if (list.isEmpty() ) {
				continue;
			}
			if (list.size() == 1) {
				expressions.add(list.get(0));
			} else {
				final Collection<Object> values = new ItemHandleAwareHashSet<Object>();
				boolean first = true;
				/* several expressions on the same attribute and operation: merge their values */
				for (AttributeExpression attributeExpression: list) {
					// Each value is resolved now with the caller's monitor, so the merged
					// expression carries values that are already resolved.
					Object value = attributeExpression.getResolvedValue(fContext, monitor); 
					/* the first null value keeps its own expression */
					if (value == null && first) {
						expressions.add(attributeExpression);
						first = false;
					} else if (value instanceof Collection<?>) {
						// Collection values are flattened into the set, so {a, b} merged with c
						// gives {a, b, c}.
						values.addAll((Collection<?>) value);
					} else {
						values.add(value);
					}
				}
				// An empty merged set adds nothing, which happens when every value was an empty
				// collection.
				if (!values.isEmpty()) {
					AttributeExpression expression = list.get(0);
					// The synthetic expression takes the first expression's attribute and
					// operation and reports the merged set as its value.
					expressions.add(new AttributeExpression(expression.getAttribute(fContext, monitor), 
							expression.getOperation()) {
						@Override
						public Object getValue() {
							return values;
						}
					});
				}
			}
		}
		return expressions;
	}
	
	
	/**
	 * Example: (for Equality)
	 * If the Term operator is AND, since the same attribute can't be equal two different values at the same time,
	 * it doesn't make sense to aggregate its value. 
	 * But the OR allows products to be queried on an one to many basis.
	 * this also works for NOT EQUAL which needs to be AND-ed
	 * @param termOp
	 * @param attributeExpression
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private boolean canPrepareMultiValuesPredicate(Operator termOp, AttributeExpression attributeExpression) throws TeamRepositoryException {
		// Merging needs multi-value support, plus OR for positive operations or AND for negated
		// ones. Example: state != a AND state != b merges, while state = a AND state = b does not.
		if (!attributeExpression.getOperation().supportsMultiValuesPredicate(attributeExpression.getAttribute(fContext, null))) {
			return false;
		}
		if (attributeExpression.getOperation().isNegation()) {
			return Operator.AND.equals(termOp);
		}
		return Operator.OR.equals(termOp);
	}
	
	/**
	 * The root model's item id field, used as the left side of id IN lists and of link
	 * correlations.
	 */
	private IUUIDField getItemIdField() {
		return (IUUIDField) getRootQueryModel().getField(IItem.ITEM_ID_PROPERTY);
	}

	private IPredicate createExpressionPredicate(IItemQueryModel itemQueryModel, IDynamicQueryModel queryModel, IUUIDField itemIdField, IQueryableAttribute attribute, AttributeOperation operator, Object value, IProgressMonitor monitor) throws TeamRepositoryException {
		ITransformationContext context = new TransformationContext(itemQueryModel, queryModel, attribute, value);
		// The "all" attribute runs a full-text search on the value's text instead of testing an
		// attribute.
		if ("all".equals(attribute.getIdentifier())) { //$NON-NLS-1$
			return createFullTextPredicate(value.toString(), itemIdField, monitor);
		}
		
		// Only on work item models are EQUALS and NOT_EQUALS on teamArea swapped for their
		// team-area variants; other operations pass through.
		if ((IWorkItem.ITEM_TYPE == queryModel.getItemType()) && "teamArea".equals(attribute.getIdentifier())) { //$NON-NLS-1$
			if (AttributeOperation.EQUALS == operator) {
				operator = AttributeOperation.TEAM_AREA_EQUALS;
			} else if (AttributeOperation.NOT_EQUALS == operator) {
				operator = AttributeOperation.TEAM_AREA_NOT_EQUALS;
			}
		}
		return operator.getPredicate(context, monitor);		
	}

	private IPredicate createCollectionPredicate(IQueryableAttribute attribute, AttributeOperation operator, Collection<?> collection, IProgressMonitor monitor) throws TeamRepositoryException {
		// A null result lets the enclosing term ignore this condition.
		if (collection.isEmpty()) {
			return null;
		}
		Term term = createMultiValueTerm(attribute, operator, collection);
		// Visiting the synthetic term overwrites fPredicate, and that value is returned.
		term.accept(this, monitor);
		return fPredicate;
	}
		
	/**
	 * Escapes backslash, percent and underscore in value, then formats it into likePattern.
	 * Example: pattern "%%%s%%" with value "5%_a" gives "%5\%\_a%".
	 */
	public static final String computeLikeParameter(String likePattern, String value) {
	    // Backslashes are escaped first; escaping them after % and _ would double the escapes just
	    // added.
	    String escapeRegex = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return String.format(likePattern, escapeRegex);
	}
	
	/**
	 * Rewrites URLs in the query text through WorkItemURLRewriter only when running on a server
	 * whose mapping service has mappings. A null translation falls back to the original text.
	 */
	private String toJPI(String query) throws TeamRepositoryException {
		IAuditableCommon auditable = fContext.getAuditableCommon();
		if (auditable instanceof IAuditableServer) {
			IAuditableServer server = (IAuditableServer) auditable;
			IJPIMappingService mappingService = server.getService(IJPIMappingService.class);
			if (mappingService.hasMappings()) {
				String translatedContent = new WorkItemURLRewriter().translate(mappingService, query, true);
				if (translatedContent != null) {
					return translatedContent;
				}
			}
		}
		return query;
	}
	
	private IPredicate createFullTextPredicate(String content, IUUIDField itemIdField, IProgressMonitor monitor) throws TeamRepositoryException {
		String queryString = toJPI(content);
		
		// Searches work item and attachment documents, asks for work item results and filters by
		// the evaluation context's permissions.
		String[] types = new String[]{FulltextHelper.WORKITEM_TYPE, FulltextHelper.ATTACHMENT_TYPE};
		IScoredResult[] result = fFullTextService.find(queryString, types, 
				FulltextHelper.WORKITEM_TYPE,
				fContext.getPermissionContext());
	    return createScoredPredicate(result, itemIdField, null);
	}
	
	private IPredicate createPotentialDuplicatePredicate(SimilarityExpression similarityExpression, IUUIDField itemIdField, IProgressMonitor monitor) throws TeamRepositoryException {
		String content = similarityExpression.getSummary();
		String description = similarityExpression.getContent();
		IWorkItemHandle itemHandle = similarityExpression.getItemHandle();
		
		IScoredResult[] result = getScoredResult(itemHandle, content, description);
		
	    return createScoredPredicate(result, itemIdField, similarityExpression.getItemHandle());
	}

	private IPredicate createPotentialDuplicatePredicate(WorkItemExpression itemExpression, IUUIDField itemIdField, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemHandle itemHandle = (IWorkItemHandle) itemExpression.getItemHandle();

		IScoredResult[] result = getScoredResult(itemHandle, null, null);

	    return createScoredPredicate(result, itemIdField, null);
	}
	
	/**
	 * Without a handle, duplicates are found from the summary and description text. With a handle,
	 * a partial URI reference is built first, which requires the auditable to be an
	 * IAuditableServer.
	 */
	private IScoredResult[] getScoredResult(IWorkItemHandle itemHandle, String content, String description) throws TeamRepositoryException {
		String[] types = new String[]{FulltextHelper.WORKITEM_TYPE, FulltextHelper.ATTACHMENT_TYPE};
		UUID[] permissions = fContext.getPermissionContext();
		if (itemHandle == null) {
			return fFullTextService.findDuplicate(content, description, FulltextHelper.WORKITEM_TYPE, types, permissions);
		} 
		URIReference ref = FulltextHelper.createPartialURIReference(itemHandle, (IAuditableServer) fContext.getAuditableCommon());
		return fFullTextService.findDuplicateByReference(ref.getURI().toString(), content, description, ref.getType(), types, permissions);
	}

	/**
	 * @param result
	 * @param itemIdField
	 * @return a predicate matching no item if there is no result, or matching each item returned by the various services
	 */
	private IPredicate createScoredPredicate(IScoredResult[] result, IUUIDField itemIdField, IItemHandle itemHandle) throws TeamRepositoryException {
		// Keeps at most fMaxFullTextResults hits. Example: 250 hits with a limit of 100 record a
		// raw total of 250 and read only the first 100.
		if (result.length > 0) {
			if (result.length > fMaxFullTextResults) {
				fScores.setRawTotal(result.length);
			}
			int count = Math.min(result.length, fMaxFullTextResults);
			List<UUID> uuids = new ArrayList<UUID>(count);
			UUID uuidToDrop = itemHandle != null ? itemHandle.getItemId() : null;
		    for (int i = 0; i < count; i++) {
				IItemHandle handle = FulltextHelper.createItemHandle(result[i].getResult());
				// The dropped item still takes one of the count slots, so fewer than count ids may
				// result.
				if (uuidToDrop != null && handle.getItemId().equals(uuidToDrop)) {
					continue;
				}
				uuids.add(handle.getItemId());
				// Raw scores are divided by 100000, so 75000 becomes 0.75.
				fScores.add(handle, ((double)result[i].getScore())/100000.0);
				
			}
		    if (!uuids.isEmpty()) {
			    return itemIdField._in(uuids.toArray(new UUID[uuids.size()]));
		    }
		}
		// Reached when there are no hits, or when the only hits were the dropped item.
		return itemIdField._eq(INEXISTENT_ITEM_ID);
	}

	/**
	 * @param attribute the model object identifier corresponding to the Select Clause
	 * @return the corresponding sort field
	 */
	@SuppressWarnings("deprecation")
	private IField getSortField(IQueryableAttribute attribute) {
		// Without a sort identifier the attribute is not sortable and null is returned.
		if (attribute.getSortIdentifier() == null) {
			return null;
		}
		ReferencePath path = new ReferencePath(getRootQueryModel(), attribute);
		if (path.isField()) {
			return path.getField();
		}
		// For a reference attribute, the sort identifier names a field on the referenced model.
		IDynamicQueryModel queryModel = path.getReference();
		return queryModel.getField(attribute.getSortIdentifier());
	}

	/**
	 * A null field leaves the query unordered on that criterion.
	 */
	private IQuery orderBy(IQuery query, IField field, boolean ascending) {
		if (field == null) {
			return query;
		}
		return ascending ? query.orderByAsc(field) : query.orderByDsc(field);
	}
	
	/**
	 * A missing key or extension model leaves the query unchanged.
	 */
	private IQuery orderBy(IQuery query, IStateExtensions extensionModel, String key, boolean ascending) {
		if (key == null || extensionModel == null) {
			return query;
		}
		return ascending ? query.orderByAsc(extensionModel, key) : query.orderByDsc(extensionModel, key);
	}

	/**
	 * Builds one attribute expression per value, all sharing the attribute and operator.
	 */
	private Term createMultiValueTerm(IQueryableAttribute attribute, AttributeOperation operator, Collection<?> collection) {
		List<Expression> expressions = new ArrayList<Expression>();
		for (Object value: collection) {
			expressions.add(new AttributeExpression(attribute, operator, value));
		}
		// The integer term operator is chosen only by whether the operation is a negation.
		int termOp = operator.isNegation() ? 0 : 1;
		return new Term(termOp, expressions.toArray(new Expression[expressions.size()]));
	}

	/**
	 * Distinct is requested only for item queries. The filter is applied only when a predicate
	 * exists, so a null predicate returns every item of the root type.
	 */
	private ASTExpression getASTExpression(boolean distinct) {
		IQuery query = distinct ? getQuery().distinct() : getQuery();
		if (fPredicate != null) {
			query.filter(fPredicate);
		}
		// The parameter list is wrapped, not copied, so it is a read-only view of the
		// transformer's list.
		return new ASTExpression(query, Collections.unmodifiableList(fParameters), QueryType.DATA.equals(fQueryType), fScores, null);
	}
	
	private IPredicate getPredicate() {
		return fPredicate;
	}
	
	private List<Object> getParameters() {
		return fParameters;
	}
	
	/**
	 * Gives the item model on the far side of a link: the referenced item type's model, cast from
	 * the link's target or source reference. An unknown item type throws
	 * UnsupportedOperationException.
	 */
	private IItemQueryModel getTargetQueryModel(IEndPointDescriptor endPointDescriptor) {
		IItemType referencedItemType = endPointDescriptor.getReferencedItemType();
		IItemQueryModel referencedQueryModel = ReferencePath.getItemQueryModel(referencedItemType);
		if (referencedQueryModel == null) {
			/* should never happen */
			throw new UnsupportedOperationException(NLS.bind(Messages.getServerString("ASTTransformer.ILLEGAL_LINK_TYPE"), referencedItemType.getName())); //$NON-NLS-1$
		}
		AuditableLinkQueryModel linkModel = AuditableLinkQueryModel.ROOT;
		// A target descriptor follows the link's target reference; any other descriptor follows
		// its source reference.
		BaseReferenceQueryModel.ReferenceQueryModel reference = endPointDescriptor.isTarget() ? linkModel.targetRef() : linkModel.sourceRef();
		return reference.referencedItem()._target(referencedQueryModel);
	}

	/**
	 * Created lazily from fQueryItemType unless createPredicate has set one already.
	 */
	private IDynamicQueryModel getRootQueryModel() {
		if (fRootQueryModel == null) {
			fRootQueryModel = fQueryItemType.getQueryModel();
		}
		return fRootQueryModel;
	}
	
	private void setRootQueryModel(IDynamicQueryModel rootQueryModel) {
		fRootQueryModel = rootQueryModel;
	}

	private IQuery getQuery() {
		if (fQuery == null) {
			fQuery = createQuery();
		}
		return fQuery;
	}
	
	private void setQuery(IQuery query) {
		fQuery = query;
	}

	/**
	 * The DEFAULT type casts the root model to IItemQueryModel, so it needs an item-based root
	 * model.
	 */
	private IQuery createQuery() {
		if (QueryType.DEFAULT == fQueryType) {
			return IItemQuery.FACTORY.newInstance((IItemQueryModel) getRootQueryModel());
		}
		return IDataQuery.FACTORY.newInstance(getRootQueryModel());
	}
	/**
	 * True if any bit of option is set. Example: OPTIONS_PREDICATE_ONLY is 2|4|8 = 14, and 14 &
	 * OPTIONS_IGNORE_ORDER (2) is nonzero.
	 */
	private boolean isOptionSet(int option) {
		if ((fOptions & option) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Groups attribute expressions by attribute identifier and operation identifier, keeping
	 * insertion order within each group.
	 */
	public static class AttributeExpressionMapper {

		private HashMap<String, List<AttributeExpression>> fAttributeExpressions;

		public AttributeExpressionMapper() {
			fAttributeExpressions = new HashMap<String, List<AttributeExpression>>();
		}

		public void addExpression(AttributeExpression expression) throws TeamRepositoryException {
			// Key example: attribute id "a" with operation id "op" gives "a op"; equal keys share
			// one list.
			String key = getAttributeKey(expression);
			List<AttributeExpression> expressions = fAttributeExpressions.get(key);
			if (expressions == null) {
				expressions = new ArrayList<AttributeExpression>(1);
				fAttributeExpressions.put(key, expressions);
			}
			expressions.add(expression);
		}

		/**
		 * The groups come from a HashMap, so their order is unspecified.
		 */
		public Collection<List<AttributeExpression>> getExpressions() {
			return fAttributeExpressions.values();
		}

		private String getAttributeKey(AttributeExpression expression) {
			return expression.getAttributeIdentifier() + ' '
				+ expression.getOperation().getIdentifier();
		}

	}

	/**
	 * An ASTExpression is returned unchanged; anything else becomes a distinct item query with
	 * default options over the expression's item type.
	 */
	public static ASTExpression transform(Expression expression, IEvaluationContext context, 
			IFullTextService fullTextService, int maxScoredResults, IProgressMonitor monitor) throws TeamRepositoryException {
		if (expression instanceof ASTExpression) {
			return (ASTExpression) expression;
		}
		ASTTransformer transformer = new ASTTransformer(context, fullTextService, maxScoredResults, QueryType.DEFAULT, OPTIONS_DEFAULT);
		expression.accept(transformer, monitor);
		return transformer.getASTExpression(true);
	}
	
	/**
	 * For internal use only
	 * @param query query object to be filled
	 * @param parameters parameter list to be filled
	 * @param queryModel the query model (in case you want to have several queries running exists)
	 * @param expression where clause
	 * @param context evaluation context
	 * @param fullTextService
	 * @param maxScoredResults
	 * @throws TeamRepositoryException
	 * @return a predicate that can be used to build another clause
	 */
	public static IPredicate  createPredicate(IQuery query, List<Object> parameters, IItemQueryModel queryModel, Expression expression, IEvaluationContext context, IFullTextService fullTextService, int maxScoredResults) throws TeamRepositoryException {
		// Rejects an ASTExpression, because the caller supplies the query and root model itself.
		// Sorting, grouping and field options are all ignored.
		Assert.isLegal(!(expression instanceof ASTExpression));
		ASTTransformer transformer = new ASTTransformer(context, fullTextService, maxScoredResults, QueryType.DEFAULT, OPTIONS_PREDICATE_ONLY);
		transformer.setQuery(query);
		transformer.setRootQueryModel(AbstractQueryPathModel.getImplementation(queryModel));
		// The expression is visited with a null monitor.
		expression.accept(transformer, null);
		// Parameters are appended after any the caller's list already holds.
		parameters.addAll(transformer.getParameters());
		return transformer.getPredicate();
	}
	
	/**
	 * Builds a non-distinct data query, honoring the given options.
	 */
	public static ASTExpression transformToDataQuery(Expression expression, IEvaluationContext context, IFullTextService fullTextService, int maxScoredResults, int options, IProgressMonitor monitor) throws TeamRepositoryException {
		if (expression instanceof ASTExpression) {
			ASTExpression astExpression = (ASTExpression) expression;
			// An existing ASTExpression is reused only if it is already a data query and no
			// options were asked for; otherwise the expression is transformed again.
			if (astExpression.isDataQuery() && options == OPTIONS_DEFAULT) {
				return astExpression;
			}
		}
		ASTTransformer transformer = new ASTTransformer(context, fullTextService, maxScoredResults, QueryType.DATA, options);
		expression.accept(transformer, monitor);
		return transformer.getASTExpression(false);
	}
}
