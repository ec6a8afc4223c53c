/*
 * Prints part of what the entity library built from a configuration directory, reading it back
 * through the public Entity lookups. Initialization runs first, before any lookup. Then one entity
 * is fetched by path, one by name together with its parent, and one by numeric id. For each, the
 * example prints its fields and some configuration, and for the first also its tables, operations,
 * write-protect criteria and handler class.
 */
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.operation.Operation;

import java.util.stream.Collectors;

/**
 * Loads the entity configuration of the directory given as the first argument and prints some of
 * what the library built from it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The first argument is required: with no arguments, args[0] throws
        // ArrayIndexOutOfBoundsException before anything is printed.
        Entity.initialize(args[0], false, false);

        Entity request = Entity.getByPath("/requests");
        System.out.println("Entity at /requests: " + request.getName());
        System.out.println("  fields: " + request.getFields().stream().map(Field::getName).collect(Collectors.toList()));
        System.out.println("  tables: " + request.getAllTables());
        for (Operation operation : request.getOperationList()) {
            // The url token can print as null, because Operation keeps null when url_token is
            // absent from the operation's JSON.
            System.out.println("  operation " + operation.getName() + " at " + operation.getUrlToken());
        }
        System.out.println("  write protect criteria: " + request.getWriteProtectCriteria());
        // This is the runtime class built by EntityLocator, so it shows the configured handler
        // subclass rather than APIHandler itself.
        System.out.println("  handler: " + request.getHandlerInstance().getClass().getName());

        Entity incident = Entity.getByName("incident");
        System.out.println("Entity incident extends " + incident.getParentEntity().getName());
        System.out.println("  fields: " + incident.getFields().stream().map(Field::getName).collect(Collectors.toList()));

        Entity laptop = Entity.getById(1001L);
        System.out.println("Dynamic entity 1001: " + laptop.getName() + " (" + laptop.getDisplayValue() + ") at " + laptop.getPath());
        System.out.println("  fields: " + laptop.getFields().stream().map(Field::getName).collect(Collectors.toList()));
    }
}
