/*
 * Adapts a Netty EventLoopGroup into an rx Scheduler backed by that group's threads. The
 * constructor builds one delegate scheduler from the group, and every createWorker call returns a
 * worker from that same delegate.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server;

import io.netty.channel.EventLoopGroup;

import org.apache.commons.lang.Validate;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Scheduler which wraps the client EventLoopGroup and delegates
 * worker creation to a scheduler built from that EventLoopGroup.
 */
public class ClientEventLoopGroupScheduler extends Scheduler {

    private final Scheduler delegate;

    private final EventLoopGroup eventLoopGroup;

    public ClientEventLoopGroupScheduler(EventLoopGroup targetEventLoopGroup) {
        Validate.notNull(targetEventLoopGroup, "Target EventLoopGroup must not be null");
        this.eventLoopGroup = targetEventLoopGroup;
        // This must follow the field assignment above, because the private getter reads that
        // field. Schedulers.from accepts the group because an EventLoopGroup is an Executor.
        this.delegate = Schedulers.from(getEventLoopGroup());
    }

    @Override
    public Worker createWorker() {
        return delegate.createWorker();
    }

    public Scheduler getDelegate() {
        return delegate;
    }

    private EventLoopGroup getEventLoopGroup() {
        return this.eventLoopGroup;
    }
}
