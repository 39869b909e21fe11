// Stand-in for the host platform's ICrudService: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public interface ICrudService {
}
