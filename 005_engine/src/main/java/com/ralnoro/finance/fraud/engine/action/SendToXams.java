/*
 * Sends alerts for a transaction's fired rules to a JMS destination. For each transaction,
 * `execute` asks the transaction's alert service for fired rules grouped by alert type. When any
 * are present, it passes them to an `XAMSAlertProcessor`, together with a pool of reusable message
 * creators and the JMS config. `start` must run before `execute`, because it builds both the pool
 * and the processor. It builds the pool from the config held at that moment, so `setConfig` must
 * be called before `start` to affect pool sizing.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.client.Action;
import com.ralnoro.finance.fraud.engine.action.client.SendToJmsConfig;
import com.ralnoro.finance.fraud.engine.alert.XAMSAlertProcessor;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.springframework.jms.core.MessageCreator;

public class SendToXams extends Action
{
	protected SendToJmsConfig config = new SendToJmsConfig();
	protected Pool<JmsMessageCreator> messageCreatorPool;
	protected XAMSAlertProcessor processor;

	/**
	 * Mutable holder whose `createMessage` wraps the currently held text in a new `TextMessage`.
	 * Instances are pooled and reused, so the text from an earlier use stays until it is set
	 * again.
	 */
	public static class JmsMessageCreator implements MessageCreator
	{
		String alertText;

		public Message createMessage(Session session) throws JMSException
		{
			TextMessage m = session.createTextMessage();
			m.setText(alertText);
			return m;
		}

		public void setAlertText(String alertText)
		{
			this.alertText = alertText;
		}
	}

	@Override
	public void execute(Transaction txn)
	{
		ServerTransaction stxn = (ServerTransaction) txn;

		HashMap<AlertType, ArrayList<RuleInfo>> firedRules = stxn.alertService.getFiredRulesByAlertType(stxn);

		// A null or empty map means no rule fired, so the processor is not called.
		if (firedRules != null && !firedRules.isEmpty())
			processor.processAlert(stxn, firedRules, messageCreatorPool, config);
	}

	@Override
	public void start(StartContext ctx) throws Exception
	{
		super.start(ctx);

		// The pool is built after `super.start`, using the config values in place at this point.
		messageCreatorPool = createMessageCreatorPool();
		messageCreatorPool.start();

		processor = new XAMSAlertProcessor();
		processor.start(ctx);
	}

	private Pool<JmsMessageCreator> createMessageCreatorPool()
	{
		// The pool's size limit, lock fairness, concurrency level and initial count all come from
		// `config`. `create()` supplies a fresh creator whenever the pool needs another one.
		Pool<JmsMessageCreator> pool = new Pool<JmsMessageCreator>(config.channelLimit, config.fairLock, config.concurrencyLevel, config.initialChannelCount)
			{
				@Override
				protected JmsMessageCreator create()
				{
					return new JmsMessageCreator();
				}
			};

		return pool;
	}

	public SendToJmsConfig getConfig()
	{
		return config;
	}

	public void setConfig(SendToJmsConfig config)
	{
		this.config = config;
	}
}
