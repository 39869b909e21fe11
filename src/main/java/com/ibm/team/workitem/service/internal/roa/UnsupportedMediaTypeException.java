/*
 * Signals a bad request whose media type is not supported, with the given type bound into a
 * localized message.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.util.NLS;

public class UnsupportedMediaTypeException extends BadRequestException {

	private static final long serialVersionUID = 1L;

	public UnsupportedMediaTypeException(String mediaType) {
		super(NLS.bind(Messages.getServerString("UnsupportedMediaTypeException.UNSUPPORTED_MESSAGE"), mediaType)); //$NON-NLS-1$
	}

}
