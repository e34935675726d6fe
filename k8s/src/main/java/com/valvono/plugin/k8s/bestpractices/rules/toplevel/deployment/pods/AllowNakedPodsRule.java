/*
 * Treats a pod as naked when none of its owner references has a kind in validOwnerKinds. isNaked
 * decides this and logs every owner at debug level. handleError builds a readable list of the
 * accepted kinds and records a failure with it. Pods that are not naked each get a pass, and
 * evaluate returns false, so results travel only through these records.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.deployment.pods;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateBooleanRule;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;

import io.fabric8.kubernetes.api.model.OwnerReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;

import java.util.Arrays;
import java.util.List;

import org.jeasy.rules.api.Facts;

public class AllowNakedPodsRule extends TemplateBooleanRule {
    /**
     * These format strings are looked up once, when the class loads, and are shared by all
     * instances.
     */
    private static String podOwnersFormat1 = getLabels().getLabel("POD_OWNERS_FORMAT1");
    private static String podOwnersFormat2 = getLabels().getLabel("POD_OWNERS_FORMAT2");
    private static String quoteObjectFormat = getLabels().getLabel("QUOTE_OBJECT_FORMAT");
    private static String quoteObjectsFormat1 = getLabels().getLabel("QUOTE_OBJECTS_FORMAT1");
    private static String quoteObjectsFormat2 = getLabels().getLabel("QUOTE_OBJECTS_FORMAT2");
    private static String POD_LABEL = getLabels().getLabel("POD_LABEL");

    /**
     * The order here is the order in which kinds appear in the failure message. Matching uses
     * List.contains, so it is exact and case-sensitive.
     */
    private static final List<String> validOwnerKinds = Arrays.asList("ReplicaSet", "Deployment", "Job");

	public AllowNakedPodsRule(TemplateEntry parent) {
		super(parent);
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#evaluate(org.jeasy.rules.api.Facts)
	 */
	@Override
	public boolean evaluate(Facts facts) {
		PodList k8sPods = facts.get(getFactType().name());
		
		for(Pod k8sPod : k8sPods.getItems())
		{
			if(isNaked(k8sPod))
			{
				handleError(k8sPod);
			}else
				addRuleExecution(getTitle(), POD_LABEL, k8sPod.getMetadata().getName());
		}
		return false;
	}

	private boolean isNaked(Pod k8sPod) {
		// The flag starts as true, so a pod whose owner list is empty stays naked.
		boolean	naked	= true;
		List<OwnerReference>	ownerRefs	= k8sPod.getMetadata().getOwnerReferences();
		StringBuilder	owners		= new StringBuilder(String.format(podOwnersFormat1, k8sPod.getMetadata().getName()));
		
		for(OwnerReference ownerRef : ownerRefs)
		{
			// Every owner is appended before the kind test, so the debug line lists qualifying and
			// non-qualifying owners alike.
			owners.append(String.format(podOwnersFormat2, ownerRef.getName(), ownerRef.getKind()));

			// One accepted owner is enough; for example, a pod owned only by a DaemonSet stays
			// naked because that kind is not in the list.
			if( validOwnerKinds.contains(ownerRef.getKind()))
				naked	= false;
		}
		
		logger.debug(owners.toString());
		return naked;
	}
	
	private void handleError(Pod k8sPod) {
		// handleError builds the list by folding: the first kind stands alone, the last is joined
		// with QUOTE_OBJECTS_FORMAT1, and any middle kind with QUOTE_OBJECTS_FORMAT2. With the
		// three kinds here, that is FORMAT1(FORMAT2(ReplicaSet, Deployment), Job), each kind
		// quoted first.
		int len = validOwnerKinds.size();
		String ownerList = "";
		for( int i=0;i<len;i++)
		{
			String owner = String.format(quoteObjectFormat, validOwnerKinds.get(i));
			if( i==0)
				ownerList = owner;
			else
				if( i == (len -1))
					ownerList = String.format(quoteObjectsFormat1, ownerList, owner);
				else
					ownerList = String.format(quoteObjectsFormat2, ownerList, owner);
		}

		// The message names the pod and the accepted-owner list built above.
		addRuleExecutionFailure(getTitle(), POD_LABEL, k8sPod.getMetadata().getName(), getLabel("NAKED_POD_ERROR", k8sPod.getMetadata().getName(), ownerList) );
		
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getSimpleLabel()
	 */
	@Override
	protected String getSimpleLabel() {
		return "allow_naked_pods";
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getRequired()
	 */
	@Override
	protected boolean getRequired() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry#getTitle()
	 */
	@Override
	protected String getTitle() {
		return "Allow naked pods";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getName()
	 */
	@Override
	public String getName() {
		return "deployment/pods/allow naked pods rule";
	}

	/* (non-Javadoc)
	 * @see org.jeasy.rules.api.Rule#getDescription()
	 */
	@Override
	public String getDescription() {
		return "allow naked pods rule";
	}

	@Override
	protected K8sFactType getFactType()
	{
		return K8sFactType.PODS;
	}
}
