/*
 * Tests two parts of query result handling without a server: Results splitting results into pages,
 * and ServerItemQueryIterator driving a stub query service made of dynamic proxies. Results are
 * built with scores equal to their positions, so the scores on a page show which items it holds.
 * The stub records each query method called, with the length of its second argument, and each
 * close of a returned result.
 */
package com.ibm.team.workitem.service.internal.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.QueryIterator.ReadMode;
import com.ibm.team.workitem.common.internal.query.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.query.rcp.dto.Result;
import com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage;

public class QueryResultsTest {

	/**
	 * The total passed is the list size, and score i marks the result at index i.
	 */
	private static Results results(int count) {
		List<Result> list = new ArrayList<Result>();
		for (int i = 0; i < count; i++) {
			Result result = RcpFactory.eINSTANCE.createResult();
			result.setScore(i);
			list.add(result);
		}
		return new Results(list, count);
	}

	private static double[] scores(ResultPage page) {
		double[] scores = new double[page.getResults().size()];
		for (int i = 0; i < scores.length; i++)
			scores[i] = page.getResults().get(i).getScore();
		return scores;
	}

	@Test
	public void resultPagesFollowEachOtherAndTheLastIsMarked() {
		Results results = results(5);
		// With start 2 and size 2 out of five, the page holds items 2 and 3, and the next start is
		// 2 + 2 = 4.
		ResultPage middle = results.createResultPage(2, 2);
		assertArrayEquals(new double[] { 2, 3 }, scores(middle), 0);
		assertEquals(4, middle.getNextStartIndex());
		assertEquals(5, middle.getTotal());
		assertSame(results.getToken(), middle.getToken());
		ResultPage last = results.createResultPage(4, 2);
		assertArrayEquals(new double[] { 4 }, scores(last), 0);
		// A page that reaches the last item reports -1 as its next start.
		assertEquals(-1, last.getNextStartIndex());
		assertArrayEquals("a start past the end gives the last item", new double[] { 4 }, scores(results.createResultPage(9, 2)), 0);
		// An empty Results gives an empty page for any start.
		assertEquals(0, results(0).createResultPage(3, 2).getResults().size());
	}

	/** Committed reads use the context ids where given; uncommitted reads ignore them; a result is closed once. */
	@Test
	public void itemIteratorRunsTheQueryOnceInTheReadModeAndClosesItsResult() throws Exception {
		List<String> calls = new ArrayList<String>();
		IServerQueryService service = queryService(calls, "h1", "h2");
		ServerItemQueryIterator<IItemHandle> iterator = new ServerItemQueryIterator<IItemHandle>(service, null, null, new UUID[] { UUID.generate() }, null);
		List<IItemHandle> handles = iterator.toList(null);
		assertEquals(2, handles.size());
		iterator.close();
		// The second close adds no "close" to the calls, so the result is closed only once.
		iterator.close();
		assertEquals(Arrays.asList("queryItemsInContext:0", "close"), calls);
		calls.clear();
		// Parameters {"x"} without context ids go to queryItems, and the one parameter is
		// recorded.
		new ServerItemQueryIterator<IItemHandle>(service, null, new Object[] { "x" }, null, null).hasNext(null);
		new ServerItemQueryIterator<IItemHandle>(service, null, null, new UUID[0], ReadMode.UNCOMMITTED).hasNext(null);
		// An iterator closed before any read runs no query and closes nothing, so no third call is
		// recorded.
		new ServerItemQueryIterator<IItemHandle>(service, null, null, null, null).close();
		assertEquals(Arrays.asList("queryItems:1", "uncommittedQueryItems:0"), calls);
	}

	/** A query service whose every query answers the given handles, recording the calls made. */
	private static IServerQueryService queryService(List<String> calls, String... handles) {
		return (IServerQueryService) Proxy.newProxyInstance(IServerQueryService.class.getClassLoader(), new Class<?>[] { IServerQueryService.class }, (proxy, method, args) -> {
			// The recorded length shows that a null parameter list still reaches the service as an
			// empty array, as in queryItemsInContext:0.
			calls.add(method.getName() + ":" + ((Object[]) args[1]).length); //$NON-NLS-1$
			// Each query call gets a fresh iterator and closed flag, so every query answers the
			// full handle list on its own.
			Iterator<String> remaining = Arrays.asList(handles).iterator();
			boolean[] closed = new boolean[1];
			return Proxy.newProxyInstance(IItemQueryResult.class.getClassLoader(), new Class<?>[] { IItemQueryResult.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "hasNext": //$NON-NLS-1$
					return remaining.hasNext();
				case "nextHandle": //$NON-NLS-1$
					remaining.next();
					// Each handle is a proxy whose methods all return null; only the number of
					// handles matters here.
					return Proxy.newProxyInstance(IItemHandle.class.getClassLoader(), new Class<?>[] { IItemHandle.class }, (q, n, b) -> null);
				case "isClosed": //$NON-NLS-1$
					return closed[0];
				case "close": //$NON-NLS-1$
					// Sets the flag that isClosed reports and records each close of a result.
					closed[0] = true;
					calls.add("close"); //$NON-NLS-1$
					return null;
				default:
					return null;
				}
			});
		});
	}
}
