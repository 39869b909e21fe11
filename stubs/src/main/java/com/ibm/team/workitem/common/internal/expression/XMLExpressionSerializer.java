// Stand-in for the host platform's XMLExpressionSerializer: reads a query expression stored as XML, its
// attribute ids, types and values mapped by a serialization context. The stored form is the stand-in's own:
//   <statement itemType="<namespace>.<Type>"><column attribute=".."/>* <sort attribute=".." ascending="true"/>* condition</statement>
//   <term operator="and|or"> expressions </term>
//   <attributeExpression attribute="summary" type="mediumHtml" operator="starts with"><value>..</value>*</attributeExpression>
//     (a value is read back by the attribute type: an item's id as a handle, an enumeration literal, a number, ...;
//     <value null="true"/> is null, <variable>status:1</variable> a variable by its id); stateExtension="true" marks a custom attribute
//   <similarityExpression itemId="<work item id>"?><summary>..</summary>? <content>..</content>?</similarityExpression>
// A predefined query's element holds its conditions as children in the same form, a value as <value value=".."/>.
package com.ibm.team.workitem.common.internal.expression;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.SelectClause;
import com.ibm.team.workitem.common.expression.SerializationException;
import com.ibm.team.workitem.common.expression.SimilarityExpression;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.model.AttributeOperation;

public class XMLExpressionSerializer {

	/**
	 * Reads the conditions that a persisted element (a predefined query) holds as children in the
	 * stored form, a value element's value in its "value" attribute: all of them, joined by "and".
	 */
	public Expression deserialize(IPersistableElement element, AbstractSerializationContext context) {
		Term term = new Term(Term.Operator.AND);
		for (IPersistableElement child : element.getChildren())
			term.add(read(child, context));
		return term;
	}

	/** Reads an expression stored as XML text, ids, types and values mapped by the context. */
	public Expression deserialize(String xml, ISerializationContext context) throws SerializationException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new SerializationException("Not a stored query expression: " + xml, e); //$NON-NLS-1$
		}
		return read(persistable(root), context);
	}

	/** A DOM element of the stored form as a persistable element; the text of an element without a "value" attribute is its "value". */
	private static IPersistableElement persistable(final Element element) {
		return new IPersistableElement() {
			public String getName() {
				return element.getTagName();
			}

			public String getAttribute(String name) {
				return "value".equals(name) && !element.hasAttribute(name) ? element.getTextContent() : element.getAttribute(name); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public boolean hasAttribute(String name) {
				return element.hasAttribute(name);
			}

			public IPersistableElement[] getChildren() {
				List<IPersistableElement> result = new ArrayList<IPersistableElement>();
				for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
					if (node instanceof Element)
						result.add(persistable((Element) node));
				return result.toArray(new IPersistableElement[result.size()]);
			}
		};
	}

	private Expression read(IPersistableElement element, ISerializationContext context) {
		switch (element.getName()) {
		case "statement": { //$NON-NLS-1$
			String type = element.getAttribute("itemType"); //$NON-NLS-1$
			int dot = type.lastIndexOf('.');
			SelectClause select = new SelectClause(type.isEmpty() ? com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE
					: com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType(type.substring(dot + 1), type.substring(0, dot)));
			List<String> columns = new ArrayList<String>();
			List<SortCriteria> sorts = new ArrayList<SortCriteria>();
			Expression conditions = null;
			for (IPersistableElement child : element.getChildren()) {
				if ("column".equals(child.getName())) //$NON-NLS-1$
					columns.add(context.getAttribute(child.getAttribute("attribute"), ISerializationContext.AttributeContext.COLUMN)); //$NON-NLS-1$
				else if ("sort".equals(child.getName())) //$NON-NLS-1$
					sorts.add(new SortCriteria(context.getAttribute(child.getAttribute("attribute"), ISerializationContext.AttributeContext.SORT), Boolean.parseBoolean(child.getAttribute("ascending")))); //$NON-NLS-1$ //$NON-NLS-2$
				else
					conditions = read(child, context);
			}
			select.addColumnIdentifiers(columns);
			select.getSortCriteria().addAll(sorts);
			return new Statement(select, conditions, sorts);
		}
		case "term": { //$NON-NLS-1$
			Term term = new Term("or".equals(element.getAttribute("operator")) ? Term.Operator.OR : Term.Operator.AND); //$NON-NLS-1$ //$NON-NLS-2$
			for (IPersistableElement child : element.getChildren())
				term.add(read(child, context));
			return term;
		}
		case "attributeExpression": { //$NON-NLS-1$
			String stored = element.getAttribute("attribute"); //$NON-NLS-1$
			String attribute = context.getAttribute(stored, ISerializationContext.AttributeContext.EXPRESSION);
			String type = context.getAttributeType(stored, element.getAttribute("type")); //$NON-NLS-1$
			AttributeOperation operation = AttributeOperation.find(element.getAttribute("operator")); //$NON-NLS-1$
			if (operation == null)
				throw new SerializationException("Unknown operator: " + element.getAttribute("operator")); //$NON-NLS-1$ //$NON-NLS-2$
			List<Object> values = new ArrayList<Object>();
			for (IPersistableElement value : element.getChildren())
				values.add("variable".equals(value.getName()) ? variable(value.getAttribute("value")) : value.hasAttribute("null") ? null //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						: value(type, context.getValue(stored, element.getAttribute("type"), value.getAttribute("value")))); //$NON-NLS-1$ //$NON-NLS-2$
			final boolean stateExtension = Boolean.parseBoolean(element.getAttribute("stateExtension")); //$NON-NLS-1$
			// the links of a link type's end ("link:<link type id>:t" or ":s") as the queryable link attribute
			com.ibm.team.workitem.common.expression.IQueryableAttribute link = new WorkItemQueryAttributeFactory().findAttribute(null, attribute, null, null);
			return new AttributeExpression(link instanceof QueryableLinkAttribute ? link : new QueryableAttribute(attribute, type, attribute) {
				@Override
				public boolean isStateExtension() {
					return stateExtension;
				}
			}, operation, values.size() == 1 ? values.get(0) : values);
		}
		case "similarityExpression": { //$NON-NLS-1$
			String[] texts = new String[2]; // summary, content
			for (IPersistableElement text : element.getChildren())
				texts["content".equals(text.getName()) ? 1 : 0] = text.getAttribute("value"); //$NON-NLS-1$ //$NON-NLS-2$
			return new SimilarityExpression(texts[0], texts[1], !element.hasAttribute("itemId") ? null //$NON-NLS-1$
					: (com.ibm.team.workitem.common.model.IWorkItemHandle) com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(element.getAttribute("itemId")), null)); //$NON-NLS-1$
		}
		default:
			throw new SerializationException("Unknown expression element: " + element.getName()); //$NON-NLS-1$
		}
	}

	/**
	 * A value of the attribute type (of a list type, its elements' type) from its stored text, as the
	 * writer had it: an item as a handle of the type's item type, an enumeration literal as its
	 * identifier, a number, boolean or timestamp as that; a text, or an item of any process area, as
	 * the text.
	 */
	private static Object value(String type, String text) {
		String valueType = com.ibm.team.workitem.common.model.AttributeTypes.getContainedType(type);
		if (text == null || valueType == null || valueType.isEmpty() || "processArea".equals(valueType) //$NON-NLS-1$
				|| com.ibm.team.workitem.common.model.AttributeTypes.HTML_TYPES.contains(valueType) || com.ibm.team.workitem.common.model.AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(valueType))
			return text;
		try {
			if (com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationAttributeType(valueType))
				return com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.ILiteral.class, text);
			return com.ibm.team.workitem.common.internal.util.Utils.getAttributeValue(null, com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType(valueType), text);
		} catch (Exception e) {
			throw new SerializationException("Not a value of " + type + ": " + text, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The variable of the stored id: a parameter ("parameter:<name>") or one that the variable factory knows. */
	private static Object variable(String id) {
		com.ibm.team.workitem.common.expression.variables.AttributeVariableFactory factory = com.ibm.team.workitem.common.expression.variables.AttributeVariableFactory.getInstance();
		Object variable = id.startsWith("parameter:") ? factory.createParameterVariable(id.substring(10)) : factory.getVariable(id); //$NON-NLS-1$
		if (variable == null)
			throw new SerializationException("Unknown variable: " + id); //$NON-NLS-1$
		return variable;
	}

	/** The expression in the stored form that deserialize reads; a value is written as its item id or its text, a variable as its id, null as a value marked null. */
	public String serialize(Expression expression) {
		StringBuilder xml = new StringBuilder();
		write(expression, xml);
		return xml.toString();
	}

	private static void write(Expression expression, StringBuilder xml) {
		if (expression instanceof Statement) {
			Statement statement = (Statement) expression;
			com.ibm.team.repository.common.IItemType type = statement.getSelectClause().getItemType();
			xml.append("<statement itemType=\"").append(escape(type.getNamespaceURI() + '.' + type.getName())).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
			for (String column : statement.getSelectClause().getColumnIdentifiers())
				xml.append("<column attribute=\"").append(escape(column)).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
			for (SortCriteria sort : statement.getSortCriteria())
				xml.append("<sort attribute=\"").append(escape(sort.getAttributeIdentifier())).append("\" ascending=\"").append(sort.isAscending()).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (statement.getConditions() != null)
				write(statement.getConditions(), xml);
			xml.append("</statement>"); //$NON-NLS-1$
		} else if (expression instanceof Term) {
			Term term = (Term) expression;
			xml.append("<term operator=\"").append(term.getOperator() == Term.Operator.OR ? "or" : "and").append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (Expression child : term.getExpressions())
				write(child, xml);
			xml.append("</term>"); //$NON-NLS-1$
		} else if (expression instanceof AttributeExpression) {
			AttributeExpression attribute = (AttributeExpression) expression;
			String type = attribute.getAttribute().getAttributeType();
			xml.append("<attributeExpression attribute=\"").append(escape(attribute.getAttributeIdentifier())).append("\" type=\"").append(escape(type == null ? "" : type)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append(attribute.getAttribute().isStateExtension() ? "\" stateExtension=\"true" : "").append("\" operator=\"").append(escape(attribute.getOperation().getIdentifier())).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Object value = attribute.getValue();
			for (Object each : value instanceof java.util.Collection ? (java.util.Collection<?>) value : java.util.Collections.singletonList(value))
				if (each == null)
					xml.append("<value null=\"true\"/>"); //$NON-NLS-1$
				else if (each instanceof com.ibm.team.workitem.common.expression.variables.IAttributeVariable)
					xml.append("<variable>").append(escape(each.toString())).append("</variable>"); //$NON-NLS-1$ //$NON-NLS-2$
				else
					xml.append("<value>").append(escape(each instanceof com.ibm.team.repository.common.IItemHandle ? ((com.ibm.team.repository.common.IItemHandle) each).getItemId().getUuidValue() : each.toString())).append("</value>"); //$NON-NLS-1$ //$NON-NLS-2$
			xml.append("</attributeExpression>"); //$NON-NLS-1$
		} else if (expression instanceof SimilarityExpression) {
			SimilarityExpression similarity = (SimilarityExpression) expression;
			xml.append("<similarityExpression").append(similarity.getItemHandle() == null ? "" : " itemId=\"" + similarity.getItemHandle().getItemId().getUuidValue() + '"').append('>'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (similarity.getSummary() != null)
				xml.append("<summary>").append(escape(similarity.getSummary())).append("</summary>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (similarity.getContent() != null)
				xml.append("<content>").append(escape(similarity.getContent())).append("</content>"); //$NON-NLS-1$ //$NON-NLS-2$
			xml.append("</similarityExpression>"); //$NON-NLS-1$
		} else {
			xml.append("<unsupported kind=\"").append(expression == null ? "null" : expression.getClass().getSimpleName()).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
