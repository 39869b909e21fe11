// Stand-in for the host platform's BaseChangeEventQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model.query;

public abstract class BaseChangeEventQueryModel {

	public interface ChangeEventQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		ChangeEventQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(ChangeEventQueryModel.class, "ChangeEvent"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.IStringField eventCategory();

		com.ibm.team.repository.common.query.ast.IField eventTime();

		BaseStringExtensionEntryQueryModel.ManyStringExtensionEntryQueryModel stringExtensions();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel item();

		com.ibm.team.repository.common.query.ast.IField eventProcessArea();

		com.ibm.team.repository.common.query.ast.IField modified();
	
		com.ibm.team.repository.common.query.ast.IField modifiedBy();

		com.ibm.team.repository.common.query.ast.IField eventAuthor();

		com.ibm.team.repository.common.query.ast.IManyItemQueryModel eventContributors();

		com.ibm.team.repository.common.query.ast.IStringField ownerNamespace();
	}
}
