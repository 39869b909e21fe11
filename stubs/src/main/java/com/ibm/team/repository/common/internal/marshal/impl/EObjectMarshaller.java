// Stand-in for the host platform's EObjectMarshaller: writes a data object as text and reads it back. The
// stand-in knows the query result (item type, item id, score); another object is refused.
package com.ibm.team.repository.common.internal.marshal.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.workitem.common.internal.query.rcp.dto.Result;

public class EObjectMarshaller {

	public String marshalObjectToString(Object object) throws MarshallingException {
		if (!(object instanceof Result))
			throw new MarshallingException("Cannot marshal " + object, null); //$NON-NLS-1$
		Result result = (Result) object;
		IItemHandle item = result.getItem();
		String handle = item == null ? "" : item.getItemType().getNamespaceURI() + ' ' + item.getItemType().getName() + ' ' + item.getItemId().getUuidValue(); //$NON-NLS-1$
		return "result " + result.getScore() + ' ' + handle; //$NON-NLS-1$
	}

	public Object demarshalInputStreamToObject(InputStream in) throws MarshallingException {
		try {
			StringBuilder text = new StringBuilder();
			Reader reader = new InputStreamReader(in, StandardCharsets.ISO_8859_1);
			for (int c = reader.read(); c != -1; c = reader.read())
				text.append((char) c);
			String[] parts = text.toString().trim().split(" "); //$NON-NLS-1$
			if (parts.length < 2 || !parts[0].equals("result")) //$NON-NLS-1$
				throw new MarshallingException("Not a marshalled result: " + text, null); //$NON-NLS-1$
			Result result = new Result();
			result.setScore(Double.parseDouble(parts[1]));
			if (parts.length == 5)
				result.setItem(IItemType.IRegistry.INSTANCE.getItemType(parts[3], parts[2]).createItemHandle(UUID.valueOf(parts[4]), null));
			return result;
		} catch (IOException | RuntimeException e) {
			throw new MarshallingException(e.getMessage(), e);
		}
	}
}
