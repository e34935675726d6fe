/*
 * Flags persistent volume claims that have stayed Pending longer than a configured number of days.
 * evaluate builds a cut-off of now minus getValue() days, then walks the claims in the
 * PERSISTENT_VOLUME_CLAIMS fact. For a Pending claim it parses the creation timestamp and records
 * a failure when the claim predates the cut-off, a plain execution otherwise, and an error when
 * the timestamp cannot be parsed. Claims in any other phase always count as passes.
 */
package com.valvono.plugin.k8s.bestpractices.rules.toplevel.volume.pvc;

import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateEntry;
import com.valvono.plugin.k8s.bestpractices.rules.templates.TemplateIntRule;

import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jeasy.rules.api.Facts;

public class PvcPendingAgeRule extends TemplateIntRule {
    private static final String PVC_LABEL = getLabels().getLabel("PERSISTENT_VOLUME_CLAIM_LABEL");

    /**
     * The trailing Z is matched as a literal character, so no zone is read from the text itself.
     */
    private static final DateFormat TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public PvcPendingAgeRule(TemplateEntry parent) {
        super(parent);
    }

    @Override
    public boolean evaluate(Facts facts) {
        PersistentVolumeClaimList pvcList = facts.get(getFactType().name());
        // Set before any parse so that a timestamp ending in the literal Z is read as UTC rather
        // than in the JVM default zone.
        TIMESTAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cutOff = Calendar.getInstance();
        // Example: with a setting of 7, a Pending claim created 8 days ago falls before the
        // cut-off and fails, while one created 6 days ago passes. A setting of 0 puts the cut-off
        // at the current moment, so every Pending claim created earlier fails.
        cutOff.add(Calendar.DAY_OF_YEAR, getValue() * -1);
        for (PersistentVolumeClaim pvc : pvcList.getItems()) {
            if ("Pending".equalsIgnoreCase(pvc.getStatus().getPhase())) {
                try {
                    // A timestamp with fractional seconds or a numeric offset in place of Z does
                    // not match the pattern and ends up in the catch below.
                    Date creation = TIMESTAMP.parse(pvc.getMetadata().getCreationTimestamp());
                    if (creation.before(cutOff.getTime())) {
                        addRuleExecutionFailure(this.getTitle(), PVC_LABEL, pvc.getMetadata().getName(), getLabel("PVC_PENDING_AGE_WARNING_FORMAT", pvc.getMetadata().getName(), getValue()));
                    } else {
                        addRuleExecution(getTitle(), PVC_LABEL, pvc.getMetadata().getName());
                    }

                } catch (ParseException e) {
                    // A parse failure is recorded as an execution error for that claim only, and
                    // the loop goes on to the next claim.
                    this.addRuleExecutionError(getTitle(), PVC_LABEL, pvc.getMetadata().getName(), e.getMessage());
                }
            } else {
                addRuleExecution(getTitle(), PVC_LABEL, pvc.getMetadata().getName());
            }
        }
        return false;
    }

    @Override
    protected String getSimpleLabel() {
        return "pending_age";
    }

    @Override
    protected boolean getRequired() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "Pending age";
    }

    @Override
    public String getName() {
        return "volumes/pvc/pending age rule";
    }

    @Override
    public String getDescription() {
        return "pending age rule";
    }

    @Override
    protected K8sFactType getFactType() {
        return K8sFactType.PERSISTENT_VOLUME_CLAIMS;
    }
}
