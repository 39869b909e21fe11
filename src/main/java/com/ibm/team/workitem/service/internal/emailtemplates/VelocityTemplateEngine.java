/*
 * Renders email templates with Apache Velocity and collects problems as TemplateErrorInfo entries
 * instead of throwing them. evaluate wraps the given map in a VelocityContext and attaches
 * handlers: two append invalid references and method failures to one per-call error list, and a
 * third blocks includes. It then renders the template's cached parse tree, parsing it and storing
 * it on the template first when none is cached. Velocity's static runtime is configured once, when
 * getInstance first builds the singleton. The result pairs the rendered text, or an empty string,
 * with the collected errors.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.workitem.common.internal.emailtemplates.TemplateErrorInfo;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplateEvaluationResult;
import com.ibm.team.workitem.common.internal.emailtemplates.TemplatePart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.IncludeEventHandler;
import org.apache.velocity.app.event.InvalidReferenceEventHandler;
import org.apache.velocity.app.event.MethodExceptionEventHandler;
import org.apache.velocity.context.Context;
import org.apache.velocity.context.InternalContextAdapterImpl;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.exception.TemplateInitException;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.apache.velocity.util.introspection.Info;
import org.apache.velocity.util.introspection.SecureUberspector;
import org.eclipse.osgi.util.NLS;

public class VelocityTemplateEngine implements ITemplateEngine {
    
    private static VelocityTemplateEngine fgInstance;
    
    /**
     * Holds no state, so one instance serves every evaluation, unlike the error handlers, which
     * are built per call around that call's error list.
     */
    private static final IncludeBlocker fgIncludeBlocker = new IncludeBlocker(); 
    
    private VelocityTemplateEngine() {
        // Properties must be added before Velocity.init, because init reads them once into the
        // static runtime that parseTemplate and evaluateTemplate use.
        Velocity.addProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem"); //$NON-NLS-1$ //$NON-NLS-2$
        // SecureUberspector limits which classes and methods template expressions may reach
        // through reflection.
        Velocity.addProperty("runtime.introspector.uberspect", SecureUberspector.class.getName()); //$NON-NLS-1$
        
        try {
            Velocity.init();
        } catch (Exception e) {
            // Turns the checked init failure into an unchecked one, so getInstance fails and no
            // engine instance is stored.
            throw new RuntimeException("Could not initialize the velocity template engine", e); //$NON-NLS-1$
        }
    }
    
    public static VelocityTemplateEngine getInstance() {
        if(fgInstance == null)
            fgInstance = new VelocityTemplateEngine();
        return fgInstance;
    }
    
    /**
     * Records references Velocity could not resolve, unless the target object plainly has a
     * matching public method.
     */
    private static class InvalidReferenceHandler implements InvalidReferenceEventHandler {

        private final List<TemplateErrorInfo> fExceptions;
        
        public InvalidReferenceHandler(List<TemplateErrorInfo> exceptions) {
            fExceptions = exceptions;
        }
        
        @SuppressWarnings("unchecked") //$NON-NLS-1$
        @Override
        public Object invalidGetMethod(Context context, String reference,
                Object object, String property, Info info) {
            
            // A null object means the base reference itself is unknown, so that case is always
            // recorded.
            if(object != null) {
                // check if there is a getter for the property
                // we aren't exactly using the cascading referencing mechanism of velocity, so
                // we might get a false negative.
                Set<String> possibleGetterMethod = new HashSet<String>();
                // For property "summary", the candidates are "getsummary" and "getSummary"; a
                // public method with either name suppresses the error.
                possibleGetterMethod.add("get" + property); //$NON-NLS-1$
                possibleGetterMethod.add("get" + property.substring(0,1).toUpperCase() + property.substring(1)); //$NON-NLS-1$
                
                for(Method m:object.getClass().getMethods()) {
                    if(possibleGetterMethod.contains(m.getName()))
                        return null;
                }
            }
            TemplateErrorInfo e = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.INVALID_REFERENCE);
            e.setColumn(info.getColumn());
            e.setRow(info.getLine());
            e.setInfo(reference);
            fExceptions.add(e);
            // Returning null supplies no substitute value; the error is reported only through the
            // list.
            return null;
        }

        @SuppressWarnings("unchecked") //$NON-NLS-1$
        @Override
        public Object invalidMethod(Context context, String reference, Object object,
                String property, Info info) {
            // Matches by method name alone, ignoring parameters, so any overload named like the
            // property counts as existing.
            if(object != null) {                
                // check if there is such a method
                for(Method m:object.getClass().getMethods()) {
                    if(m.getName().equals(property)) {
                        return null;
                    }
                }
            }
            TemplateErrorInfo e = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.INVALID_REFERENCE);
            e.setColumn(info.getColumn());
            e.setRow(info.getLine());
            e.setInfo(reference);
            fExceptions.add(e);
            return null;
        }

        /**
         * Failed #set assignments are not recorded as errors.
         */
        @Override
        public boolean invalidSetMethod(Context context, String leftreference,
                String rightreference, Info info) {
            // we currently don't support setting values.
            return false;
        }
        
    }
    
    /**
     * Converts exceptions thrown by methods that templates call into error entries. It returns
     * null instead of rethrowing, so the call produces no value and rendering goes on.
     */
    private static class MethodExceptionHandler implements MethodExceptionEventHandler {

        private final List<TemplateErrorInfo> fExceptions;
        
        public MethodExceptionHandler(List<TemplateErrorInfo> exceptions) {
            fExceptions = exceptions;
        }
        
        @SuppressWarnings("unchecked") //$NON-NLS-1$
        @Override
        public Object methodException(Class clazz, String method, Exception e)
                throws Exception {
            final TemplateErrorInfo errorInfo;
            // A NoSuchElementException is reported as an invalid reference, the same mapping
            // evaluate applies to a MethodInvocationException caused by one.
            if(e instanceof NoSuchElementException) {
                // Use the invalid reference exception type for this.
                errorInfo = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.INVALID_REFERENCE);
                errorInfo.setInfo(method);
            }else {
                errorInfo = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.METHOD_INVOCATION_EXCEPTION);
                // With a non-empty message, the method name, the simple exception class name and
                // the message fill the detailed pattern; otherwise only the first two fill the
                // shorter one.
                if(e.getMessage() != null && e.getMessage().length() > 0) {
                    errorInfo.setInfo(NLS.bind(Messages.getServerString("VelocityTemplateEngine.METHOD_INVOCATION_ERROR_DETAILS"), new Object[] {method,e.getClass().getSimpleName(),e.getMessage()})); //$NON-NLS-1$
                }else {
                    errorInfo.setInfo(NLS.bind(Messages.getServerString("VelocityTemplateEngine.METHOD_INVOCATION_ERROR"), method,e.getClass().getSimpleName())); //$NON-NLS-1$
                }
            }
            fExceptions.add(errorInfo);
            return null;
        }        
    }
    
    /**
     * We do not allow included templates.
     */
    private static class IncludeBlocker implements IncludeEventHandler {
        /**
         * Returning null as the resource path stops #include and #parse from loading anything.
         */
        @Override
        public String includeEvent(String includeResourcePath,
                String currentResourcePath, String directiveName) {
            return null;
        }
    }

    @SuppressWarnings("unchecked") //$NON-NLS-1$
    @Override
    public TemplateEvaluationResult evaluate(Map<String, Object> context,
            TemplatePart template) {
        VelocityContext velocityContext = new VelocityContext(context); 
        // Shared by both handlers and the catch blocks below, so every problem ends up in the one
        // returned list.
        List<TemplateErrorInfo> errors = new LinkedList<TemplateErrorInfo>();
        
        final EventCartridge eventCartridge = new EventCartridge();
        eventCartridge.addInvalidReferenceEventHandler(new InvalidReferenceHandler(errors));
        eventCartridge.addMethodExceptionHandler(new MethodExceptionHandler(errors));
        eventCartridge.addIncludeEventHandler(fgIncludeBlocker);
        
        // The handlers must be attached before rendering, or the events of this evaluation would
        // not reach them.
        eventCartridge.attachToContext(velocityContext);
        StringWriter writer = null;
        try {            
            // use parsed template (if available)
            Object ast = template.getData();
            // A cached value of another type is replaced by a fresh parse, and repeated
            // evaluations of the same TemplatePart skip parsing.
            if(ast == null || !(ast instanceof SimpleNode)) {
                // A parse failure throws ParseErrorException before the writer is created, so the
                // result text is "" with a PARSE_ERROR entry.
                ast = parseTemplate(template.getContent());
                template.setData(ast);
            }
            writer = new StringWriter();
            evaluateTemplate((SimpleNode)ast, velocityContext, writer);
            
        } catch(ParseErrorException e) {
            TemplateErrorInfo errorInfo = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.PARSE_ERROR); 
            errorInfo.setInfo(e.getMessage());
            errors.add(errorInfo);
        } catch (MethodInvocationException e) {
            // A wrapped NoSuchElementException counts as an invalid reference; any other cause
            // counts as a method invocation failure.
            TemplateErrorInfo errorInfo = new TemplateErrorInfo(e.getCause() instanceof NoSuchElementException ? TemplateErrorInfo.ExceptionType.INVALID_REFERENCE : TemplateErrorInfo.ExceptionType.METHOD_INVOCATION_EXCEPTION); 
            errorInfo.setInfo(e.getMessage());
            errors.add(errorInfo);
        } catch (ResourceNotFoundException e) {
            throw new AssertionError("Template engine should not throw ResourceNotFoundException, because we block resource loading"); //$NON-NLS-1$
        } catch (IOException e) {
            TemplateErrorInfo errorInfo = new TemplateErrorInfo(TemplateErrorInfo.ExceptionType.IO_EXCEPTION); 
            errorInfo.setInfo(e.getMessage());
            errors.add(errorInfo);
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // should never happen
                }
            }
        }
        
        // If rendering fails partway, the writer already exists, so the partial output is returned
        // together with the errors.
        return new TemplateEvaluationResult(writer != null ? writer.toString() : "", errors); //$NON-NLS-1$
    }

    /**
     * Renders the template for the parse node <code>nodeTree</code> and store the rendered text to
     * <code>out</code> using <code>context</code>
     * @param nodeTree the template to render
     * @param context the context to use
     * @param out the writer to store the rendered text to
     * @throws MethodInvocationException
     * @throws ParseErrorException
     * @throws ResourceNotFoundException
     * @throws IOException
     */
    private void evaluateTemplate(SimpleNode nodeTree, Context context,
            Writer out) throws MethodInvocationException,
            ParseErrorException, ResourceNotFoundException, IOException {
        
        // The template name is pushed for the duration of init and render; the finally block pops
        // it even when rendering throws, keeping the name stack balanced.
        InternalContextAdapterImpl ica = new InternalContextAdapterImpl(context);
        ica.pushCurrentTemplateName("template"); //$NON-NLS-1$
        try {
             
            try {
                // Runs on every evaluation, cached trees included, binding the nodes to this
                // context and the shared runtime.
                nodeTree.init(ica, RuntimeSingleton.getRuntimeServices());
                
            } catch (TemplateInitException pex) {
                // Maps init failures onto exceptions evaluate catches: a TemplateInitException
                // becomes a parse error, and anything else an IOException that keeps only the
                // message.
                throw new ParseErrorException(pex);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
    
            nodeTree.render(ica, out);
            
        } finally {
            ica.popCurrentTemplateName();
        }
    }

    /**
     * Parses <code>template</code> and returns a parsed template
     * @param template
     * @return the parsed template (parse node tree)
     */
    private SimpleNode parseTemplate(String template){
        SimpleNode nodeTree = null;
        BufferedReader bufferedReader = new BufferedReader(new StringReader(template));

        try {
            // "template" is the name Velocity reports for this template in its parse error
            // messages.
            nodeTree = RuntimeSingleton.parse(bufferedReader, "template"); //$NON-NLS-1$            
        } catch (ParseException pex) {
            // Both failure types become the unchecked ParseErrorException, which evaluate turns
            // into a PARSE_ERROR entry.
            throw new ParseErrorException(pex);
        } catch (TemplateInitException pex) {
            throw new ParseErrorException(pex);
        }

        return nodeTree;
    }
}
