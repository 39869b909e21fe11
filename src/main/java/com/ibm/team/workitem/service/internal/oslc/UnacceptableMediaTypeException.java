/*
 * Bad request whose message binds the given status into the unsupported-media-type pattern;
 * getHttpStatus maps it to 406.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.util.NLS;

public class UnacceptableMediaTypeException extends BadRequestException {
    private static final long serialVersionUID=1L;

    public UnacceptableMediaTypeException(String status) {
        super(NLS.bind(Messages.getServerString("UnsupportedMediaTypeException.UNSUPPORTED_MESSAGE"), status));
    }
}
