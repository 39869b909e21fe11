/*
 * Factory interface supplying an export serializer for items of type T.
 */
package com.ibm.team.workitem.service.internal.query;

public interface IExportSerializerService<T> {

	public IExportSerializer<T> createSerializer();

}
