/*
 * Runs one XSLT transformation as a workflow task, using the source, stylesheet, destination and
 * parameters stored through the setters before execute is called. The input is parsed into a DOM
 * with external entity and DTD loading turned off. It is then transformed with either the given
 * stylesheet file or a bundled JUnit report stylesheet. The outcome, including any exception, is
 * returned as a WorkflowTaskResult instead of being thrown.
 */
package com.valvono.plugin.xslt;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Performs an XSLT transformation
 */
public class XsltTask implements StepPluginTask {

    private static final Logger log = LoggerFactory.getLogger("plugin.xslt");

    /**
     * Optional path to a stylesheet file; null or empty selects the bundled one.
     */
    private String stylesheet;
    /**
     * Either a path to an XML file or the XML text itself.
     */
    private String source;
    /**
     * Optional output file path; null or empty makes execute return the transformed text instead.
     */
    private String destination;
    /**
     * May be null, in which case no stylesheet parameters are set.
     */
    private Map<String, String> parameters;

    @Override
    public String getTaskName() {
        return "XSLT task";
    }

	/**
	 * On success the result carries the destination path if one was set, otherwise the transformed
	 * text; on failure it carries the error message and the exception's class.
	 */
	public WorkflowTaskResult execute() throws ValvonoException {

        log.info("Executing XSLT Task source: {}, destination: {}", source, destination);
        String output;

		try {

            // The source is either a path to an existing file or the XML content itself
            InputStream in;
            File xmlfile = new File( source );
            // A value that does not name an existing regular file, such as a directory path or
            // inline XML, is read as UTF-8 text.
            if ( ! ( xmlfile.exists() && xmlfile.isFile() ) ) {
                in = IOUtils.toInputStream( source, "UTF-8" );
            } else {
                in = Files.newInputStream( xmlfile.toPath() );
            }

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These three features, together with disabled entity expansion, keep the parser from
			// fetching entities or DTDs referenced by the input.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			factory.setExpandEntityReferences( false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			// The input stream is closed as soon as parsing ends, whether parsing succeeds or
			// throws.
			try ( in ) {
				document = builder.parse( in );
			}

			StreamSource stylesource;
			if ( StringUtils.isNotEmpty( stylesheet ) ) {
				File styleFile = new File( stylesheet );
				// Only existence is checked; a missing stylesheet ends the task with a failed
				// result without throwing.
				if ( ! styleFile.exists() ) {
					String msg = String.format( "Specified stylesheet [%s] does not exist ", stylesheet );
					log.debug( msg );
                    return new WorkflowTaskResult( msg, "", false );
				}
				stylesource = new StreamSource( styleFile );
			} else {
				// With no stylesheet configured, the JUnit report stylesheet is loaded from the
				// classpath.
				stylesource =
					new StreamSource( getClass().getClassLoader().getResourceAsStream(
						"resources/junit-noframes.xsl" ) );
			}

			StreamResult result;
			// Records which kind of result was built, so the step after the transform knows
			// whether to report the path or read the writer.
			boolean writeToFile = false;
			if ( StringUtils.isNotEmpty( destination ) ) {
				File outputFile = new File( destination );
				result = new StreamResult( outputFile );
				writeToFile = true;
			} else {
				StringWriter writer = new StringWriter();
				result = new StreamResult( writer );
			}

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
			Transformer transformer = transformerFactory.newTransformer( stylesource );

			if ( parameters != null ) {
				// Each entry becomes a stylesheet parameter; for example, title=Report is visible
				// to the stylesheet as the parameter title.
				for ( Map.Entry<String, String> entry  : parameters.entrySet() ) {
					transformer.setParameter( entry.getKey(), entry.getValue() );
				}
			}

			transformer.transform( new DOMSource( document ), result );

			if ( writeToFile ) {
                output = destination;
			} else {
                // The writer is the StringWriter created above, so toString returns the whole
                // transformed text.
                output = result.getWriter().toString();
			}

		} catch (Exception e) {
			// Any failure in reading, parsing or transforming is logged with the source and turned
			// into a failed result.
			log.error( "While transforming " + source, e );
            return new WorkflowTaskResult( e.getMessage(), e.getClass().toString(), false );
		}

        return new WorkflowTaskResult( output, "", true );
	}

	/**
	 * The task locks no resources.
	 */
	@Override
	public Map<ManagedObjectReference, Boolean> getLockableResources() {
		return Collections.emptyMap();
	}

	/**
	 * The task reports no related objects.
	 */
	@Override
	public Collection<? extends ManagedObjectReference> getRelatedObjects() {
		return Collections.emptySet();
	}

    /**
     * The step executor calls the setters before the task is submitted.
     */
    public void setStylesheet(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

	public void setParameters( Map<String,String> parameters ) {
		this.parameters = parameters;
	}
}
