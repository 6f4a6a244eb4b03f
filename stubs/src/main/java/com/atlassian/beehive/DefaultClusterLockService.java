/*
 * One ReentrantLock-backed lock per name, made on first request and then kept; it excludes only
 * threads in this JVM, unlike host cluster locks, which span nodes.
 */
package com.atlassian.beehive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in of the host: cluster locks of a one-node cluster, a ReentrantLock per name. unlock() by a
 * thread that does not hold the lock throws IllegalMonitorStateException.
 */
public class DefaultClusterLockService implements ClusterLockService {

    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<String, ClusterLock>();

    @Override
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, NamedLock::new);
    }

    /** A named lock over a ReentrantLock. */
    private static final class NamedLock implements ClusterLock {
        private final String name;
        private final ReentrantLock lock = new ReentrantLock();

        NamedLock(String name) {
            this.name = name;
        }

        @Override
        public void lock() {
            lock.lock();
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            lock.lockInterruptibly();
        }

        @Override
        public boolean tryLock() {
            return lock.tryLock();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return lock.tryLock(time, unit);
        }

        @Override
        public void unlock() {
            lock.unlock();
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("Cluster locks have no conditions");
        }

        @Override
        public String toString() {
            return "ClusterLock[" + name + (lock.isLocked() ? ", locked" : ", free") + "]";
        }
    }
}
