/*
 * Registers one fraud field on an index type and, when priming an index, adds a global fraud scope
 * plus one transaction scope for each distinct key value found by the DAO. onPrime sizes the fraud
 * scope from a document count of its query. It then walks a two-level tree of values and counts,
 * turning each second-level node into a sized TransactionScope that is added to the index. Those
 * scopes are nested into a tree by name length, and the tree is only logged. main runs the tree
 * build on a fixed list of names.
 */
package com.ralnoro.finance.fraud.txserver.plugins;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.index.FacetIndexDAO;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndex;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneIndexType;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.model.FieldValuesTreeNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Fraud plug-in used for any fraud detection streams and decisioning.
 */
public class FraudAnalysisPlugin implements IPlugin {
	
	
	private static final Logger trace = Logger.getLogger(FraudAnalysisPlugin.class);;

	
	@Override
	public void onRegisterFields(LuceneIndexType type) {
		
		/*
		 * Register fraud index types
		 */
		type.registerFieldType(new SchemaField("FRAUD_IND", Types.VARCHAR, String.class, false, true));
		

	}

	
	@Override
	public void onPrime(FacetIndexDAO dao, LuceneIndex idx) throws Exception {


		/* 
		 * Register the global fraud scope
		 */
		FraudScope fraudScope = new FraudScope();
		long size = dao.getDocumentCount(fraudScope.getQuery().toString());
		// The cast to int keeps only the low 32 bits of the count, so the size is exact only up to
		// Integer.MAX_VALUE.
		fraudScope.setSize((int)size);
		idx.add(fraudScope);
		
		
		
		/* 
		 * Query the all known transaction scopes and depth of counts
		 */
		List<TransactionScope> allScopes = new ArrayList<>();
		// At most 10000 distinct key values are requested. The result is read as root, then
		// first-level children, then second-level children, and each second-level child's name and
		// count become one scope.
		FieldValuesTreeNode result = dao.getDistinctValuesAndCounts(TransactionScope.getKeyField(), 10000);
		if(result != null) {
			//first the accounts
			List<FieldValuesTreeNode> children = result.getChildren();
			if(!children.isEmpty()) {
				//each account
				for(FieldValuesTreeNode scopeNode : children) {
					//each scope
					List<FieldValuesTreeNode> scopes = scopeNode.getChildren();
					if(!scopes.isEmpty()) {
						for(FieldValuesTreeNode scope : scopes) {
							String sname = scope.getName();
							int ssize = scope.getSize();
							TransactionScope scopeWin = new TransactionScope(sname);
							scopeWin.setSize(ssize);
							// Each scope goes into the index and also into allScopes, which is the
							// only input to the tree build below.
							idx.add(scopeWin);
							allScopes.add(scopeWin);
						}
					}
				}
			}
		}
		
		
		/*
		 * Build a tree based on scope name length
		 */
		Scope createScopeTree = createScopeTree(allScopes);
		// The tree is null only when no scopes were collected, and then nothing is logged.
		if(createScopeTree != null) {
			trace.info("Scope Tree:\n"+createScopeTree);
		}
	}
	
	

	/**
	 * Sorts the list in place, then keeps a stack holding the current chain of ancestors. Each
	 * scope pops every entry whose name is not shorter than its own, becomes a child of the
	 * remaining top, and is pushed. If the list sorts as AA, AAA, AAAA, AAB, then AAA nests under
	 * AA and AAAA under AAA, while AAB pops AAAA and AAA and becomes a second child of AA. A scope
	 * no longer than the bottom entry empties the stack, gets no parent, and becomes the returned
	 * root.
	 */
	private Scope createScopeTree(List<TransactionScope> sortedScopeList) {
		
		Collections.sort(sortedScopeList);
		
		Stack<Scope> stack = new Stack<Scope>();
		
		for(Scope scope : sortedScopeList) {

			if(stack.isEmpty()) {
				stack.push(scope);
				continue;
			}

			while(!stack.isEmpty()) {

				if(scope.getNameLength() <= stack.peek().getNameLength()) {
					//case AAB <= AA = not a child
					stack.pop();
					continue;
				} 
				break;
			}
			
			//store non-promoted
			if(!stack.isEmpty()) {
				stack.peek().addChild(scope);
			}
			stack.push(scope);
		}
		
		//the bottom of the stack is the root
		Scope ret = stack.isEmpty() ? null : stack.get(0);
		return ret;
	}
	
	
	
	/**
	 * The list includes "AABA" twice, so the effect of duplicate names on the tree can be seen in
	 * the printed result; no index is touched.
	 */
	public static void main(String[] args) {
		
		
		List<TransactionScope> index = new ArrayList<TransactionScope>();
		index.add(new TransactionScope("AA"));
		index.add(new TransactionScope("AABA"));
		index.add(new TransactionScope("AAAB"));
		index.add(new TransactionScope("AAAC"));
		index.add(new TransactionScope("AAAA"));
		index.add(new TransactionScope("AAA"));
		index.add(new TransactionScope("AAB"));
		index.add(new TransactionScope("AAAAA"));
		index.add(new TransactionScope("AAABA"));
		index.add(new TransactionScope("AABC"));
		index.add(new TransactionScope("AABA"));
		index.add(new TransactionScope("AABB"));
		
		
		Scope tree = new FraudAnalysisPlugin().createScopeTree(index);
		
		
		
		
		System.out.println(tree);
	}

}
