/*
 * Drives WebtTransaction over StandInCase's connection. It covers commit and rollback of a begun
 * transaction, and a FAIL call whose user code 3 reaches the caller and makes commit return
 * TX_ROLLBACK. It also runs twenty rounds of async FAIL calls that must each roll back, and a
 * TPBLOCK async call to an unknown service.
 */
package tmax.webt;

import static org.junit.Assert.*;

import org.junit.Test;

import tmax.webt.transaction.TransactionResult;

/** Local transactions (WebtTransaction) against the Tmax stand-in. */
public class WebtTransactionTest extends StandInCase {
  @Test public void commitAndRollback() throws Exception {
    WebtTransaction tx = new WebtTransaction(con);
    assertEquals("Z", con.tpcall(str("z"), "TOUPPER", 0).getString()); // not begun: no timeout applies
    tx.begin();
    assertEquals("A", con.tpcall(str("a"), "TOUPPER", 0).getString());
    assertEquals(TransactionResult.TX_OK, tx.commit());
    tx.begin();
    assertEquals("B", con.tpcall(str("b"), "TOUPPER", 0).getString());
    assertEquals(TransactionResult.TX_OK, tx.rollback());
  }

  @Test public void serverResultCodeReachesCommit() throws Exception {
    WebtTransaction tx = new WebtTransaction(con);
    tx.begin();
    try {
      // FAIL is sent "3", and the exception's getUrcode must be 3, so the value travels from the
      // buffer to the caller.
      con.tpcall(str("3"), "FAIL", 0);
      fail();
    } catch (WebtServiceFailException e) {
      assertEquals(3, e.getUrcode());
    }
    assertEquals(TransactionResult.TX_ROLLBACK, tx.commit());
  }

  @Test public void asyncFailureRollsBackEveryRound() throws Exception {
    WebtTransaction tx = new WebtTransaction(con);
    // Twenty rounds check that every commit reports TX_ROLLBACK for its own failed async call, not
    // only the first.
    for (int i = 0; i < 20; i++) {
      tx.begin();
      con.tpacall(str("1"), "FAIL", 0);
      assertEquals("round " + i, TransactionResult.TX_ROLLBACK, tx.commit());
    }
    tx.begin(); // refused in the TPBLOCK acknowledgement, as a sync call to it is
    assertEquals(WebtException.TPENOENT,
        assertThrows(WebtServiceException.class, () -> con.tpacall(str("1"), "NOSUCH", WebtAttribute.TPBLOCK)).getTPError());
    assertEquals(TransactionResult.TX_ROLLBACK, tx.commit());
  }
}
