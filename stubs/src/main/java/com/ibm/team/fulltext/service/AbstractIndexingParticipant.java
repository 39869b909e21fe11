// Stand-in for the host platform's AbstractIndexingParticipant: a service that keeps the full-text index of its documents up to date.
package com.ibm.team.fulltext.service;

public abstract class AbstractIndexingParticipant extends com.ibm.team.repository.service.AbstractService {
}
