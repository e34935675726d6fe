package com.valvono.plugin.sample.workflow;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sample workflow plug-in validator implementation. The sample implementation makes sure that all of
 * the controls have values, except for the checkbox. The checkbox can be checked or unchecked, it is
 * just required to be set.
 */
public class SampleStepValidator extends StepPluginValidator
{
    /**
     * Label keys for the error texts. Each one takes the control key as its single argument.
     */
    private static final String I18N_STRING_LENGTH_ERROR = "stringLengthErrorMessage";
    private static final String I18N_IS_REQUIRED_ERROR = "isRequiredErrorMessage";

    /**
     * Keys of the submitted data map, one per control.
     */
    private static final String TEXT1 = "KEY_TEXT1";
    private static final String TEXT2 = "KEY_TEXT2";
    private static final String RADIO = "KEY_RADIO";
    private static final String COMBO = "KEY_COMBO";
    private static final String CHECK = "KEY_CHECK";

    /**
     * Sample validation implementation. Checks to make sure that all of the values are supplied, except
     * for the Boolean control. That Boolean control, as a checkbox, can be unchecked, but it needs to
     * be set.
     *
     * @param data the data entered into the plug-in controls
     * @return a list of strings containing user-friendly error messages, or zero length if no errors
     */
    @Override
    public List<String> validate(Map<String, String> data)
    {
        // Every control is checked and all errors are collected, so the user sees each problem at
        // once. An empty list means the data is valid.
        List<String> errors = new ArrayList<>();

        // validate text entry 1
        String text1 = data.get(TEXT1);
        // A missing key gives the required message, while a present value outside 1 to 128
        // characters gives the length message. For example, an empty string or 129 characters
        // fails.
        if (text1 == null)
        {
            errors.add(getLabel(I18N_IS_REQUIRED_ERROR, new Object[]{TEXT1}));
        }
        else if (text1.length() < 1 || text1.length() > 128)
        {
            errors.add(getLabel(I18N_STRING_LENGTH_ERROR, new Object[]{TEXT1}));
        }

        // validate text entry 2
        String text2 = data.get(TEXT2);
        if (text2 == null)
        {
            errors.add(getLabel(I18N_IS_REQUIRED_ERROR, new Object[]{TEXT2}));
        }
        else if (text2.length() < 1 || text2.length() > 128)
        {
            errors.add(getLabel(I18N_STRING_LENGTH_ERROR, new Object[]{TEXT2}));
        }

        // validate radio
        String radio = data.get(RADIO);
        // Radio, combo and check are only tested for presence, so any value passes, even an empty
        // string.
        if (radio == null)
        {
            errors.add(getLabel(I18N_IS_REQUIRED_ERROR, new Object[]{RADIO}));
        }

        // validate combo
        String combo = data.get(COMBO);
        if (combo == null)
        {
            errors.add(getLabel(I18N_IS_REQUIRED_ERROR, new Object[]{COMBO}));
        }

        // validate checkbox
        String check = data.get(CHECK);
        // "false" still counts as set, so an unchecked box passes.
        if (check == null)
        {
            errors.add(getLabel(I18N_IS_REQUIRED_ERROR, new Object[]{CHECK}));
        }

        return errors;
    }

}
