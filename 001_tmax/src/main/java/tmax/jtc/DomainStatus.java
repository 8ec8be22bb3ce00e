/*
 * Remote-domain connection states as Status constants, each stating through isChangeableTo which
 * states it may move to. The forward path is CLOSED, CONNECTING, ESTABLISHING, CONNECTED. Every
 * state except SHUTDOWN may move to SHUTDOWN, which can only return to CLOSED. No state accepts
 * itself as a target, and targets are compared by reference.
 */
package tmax.jtc;

import tmax.jtc.util.Status;

public interface DomainStatus {
	Status CLOSED = new Status(0) {
		public boolean isChangeableTo(Status status) {
			return status == DomainStatus.SHUTDOWN || status == DomainStatus.CONNECTING;
		}
	};
	Status CONNECTING = new Status(1) {
		public boolean isChangeableTo(Status status) {
			return status == DomainStatus.SHUTDOWN || status == DomainStatus.ESTABLISHING;
		}
	};
	Status ESTABLISHING = new Status(2) {
		public boolean isChangeableTo(Status status) {
			return status == DomainStatus.SHUTDOWN || status == DomainStatus.CONNECTED || status == DomainStatus.CLOSED;
		}
	};
	Status CONNECTED = new Status(3) {
		public boolean isChangeableTo(Status status) {
			return status == DomainStatus.SHUTDOWN || status == DomainStatus.CLOSED;
		}
	};
	Status SHUTDOWN = new Status(99) {
		public boolean isChangeableTo(Status status) {
			return status == DomainStatus.CLOSED;
		}
	};
}
