// Stand-in for the host platform's ISignatureVerificationService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.signature;

public interface ISignatureVerificationService {

	boolean verifySignature(String arg0, String arg1);
}
