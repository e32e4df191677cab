/*
 * Scans a parsed syntax tree for runtime entry points (scheduled and message-driven jobs, GraphQL
 * operations, command-line commands and RPC services) and turns each match into an ApiEntry. find
 * walks every node; enum items go to subcommands, and every other node goes through entry, which
 * picks one handler by node kind or none. Each handler checks a shape (annotation text, decorator
 * text, call receiver and method, literal type, supertype name or constructor) against the fixed
 * tables here. The name then comes from a string literal or from the owning declaration through
 * name and detail. The object holds no mutable state, so handlers can run in any order, and find
 * drops repeated results at the end.
 */
package com.altatix.apidoc.discover

import com.altatix.apidoc.ApiEntry
import com.altatix.apidoc.EntryKinds
import com.altatix.sourceparser.SyntaxNode

/**
 * Runtime entry points: jobs triggered on a schedule or a message, GraphQL operations, commands
 * and RPC services. Matched from grammar-agnostic shapes — annotations, decorators and calls.
 */
internal object EntryPoints {

    /**
     * Kind strings stored in ApiEntry.kind; the tables below map source shapes onto them.
     */
    private const val SCHEDULED = "scheduled"
    private const val JOB = "job"
    private const val COMMAND = "command"
    private const val GRAPHQL = "graphql"
    private const val RPC_SERVES = EntryKinds.RPC_SERVES

    /** Annotation name -> kind. */
    private val ANNOTATIONS: Map<String, String> = mapOf(
        "Scheduled" to SCHEDULED,
        "Schedules" to SCHEDULED,
        "Schedule" to SCHEDULED,
        "KafkaListener" to JOB,
        "SqsListener" to JOB,
        "RabbitListener" to JOB,
        "JmsListener" to JOB,
        "Incoming" to JOB,
        "StreamListener" to JOB,
        "PubSubListener" to JOB,
        "ServiceBusListener" to JOB,
        "Topic" to JOB,
        "Queue" to JOB,
        "Command" to COMMAND,
    )

    /** GraphQL operation annotation -> operation. */
    private val OPERATIONS: Map<String, String> = mapOf(
        "QueryMapping" to "query",
        "MutationMapping" to "mutation",
        "SubscriptionMapping" to "subscription",
        "DgsQuery" to "query",
        "DgsMutation" to "mutation",
        "DgsSubscription" to "subscription",
        "Query" to "query",
        "Mutation" to "mutation",
        "Subscription" to "subscription",
    )

    /**
     * Supertype names that mark a Clikt command class; serviceEntry reads constructor arguments
     * only for these.
     */
    private val CLIKT: Set<String> =
        setOf("CliktCommand", "NoOpCliktCommand", "SuspendingCliktCommand", "SuspendingNoOpCliktCommand")

    /** Generated gRPC/protobuf service bases: the service is the name with this suffix cut off. */
    private val RPC_BASES: List<String> = listOf("CoroutineImplBase", "ImplBase")

    /**
     * Node kinds that count as a function or method; a GraphQL decorator is an operation only when
     * its owner has one of these kinds.
     */
    private val METHODS: Set<String> = setOf("method_definition", "function_declaration", "method_declaration")

    /** Decorator name -> kind. Qualified names match on their last segment. */
    private val DECORATORS: Map<String, String> = mapOf(
        "scheduled_job" to SCHEDULED,
        "periodic_task" to SCHEDULED,
        "Cron" to SCHEDULED,
        "Interval" to SCHEDULED,
        "repeat_every" to SCHEDULED,
        "task" to JOB,
        "shared_task" to JOB,
        "actor" to JOB,
        "Process" to JOB,
        "Processor" to JOB,
        "EventPattern" to JOB,
        "MessagePattern" to JOB,
        "OnEvent" to JOB,
        "command" to COMMAND,
    )

    /** Call shapes: (receiver, method) -> kind. */
    private val CALLS: Map<Pair<String?, String>, String> = mapOf(
        ("cron" to "schedule") to SCHEDULED, // node-cron
        ("schedule" to "scheduleJob") to SCHEDULED, // node-schedule
        ("program" to "command") to COMMAND, // commander
        ("yargs" to "command") to COMMAND,
        ("cli" to "command") to COMMAND, // cac
    )

    /**
     * Node kinds that name accepts as a name child when the owner has no `name` field.
     */
    private val NAMED: Set<String> =
        setOf("name", "function_name", "simple_identifier", "identifier", "type_identifier")

    /** Longest name or detail kept. */
    private const val MAX_NAME = 120

    fun find(source: SourceTree): List<ApiEntry> =
        source.tree.root.walk().flatMap { node ->
            if (node.kind == "enum_item") {
                // One enum can yield many subcommands, so it bypasses entry, which returns at most
                // one.
                subcommands(source, node).asSequence()
            } else {
                // Kinds no handler knows give null and are filtered out here.
                sequenceOf(entry(source, node)).filterNotNull()
            }
        }.distinctBy { Triple(it.kind, it.name, it.source.startLine) }.toList()

    private fun entry(
        source: SourceTree,
        node: SyntaxNode,
    ): ApiEntry? = when (node.kind) {
        "annotation", "marker_annotation" -> annotationEntry(source, node)
        "decorator" -> decoratorEntry(source, node)
        "call", "call_expression" -> callEntry(source, node)
        "composite_literal" -> subcommandEntry(source, node)
        "class_declaration" -> serviceEntry(source, node)
        "new_expression" -> workerEntry(source, node)
        else -> null
    }

    /** Deliberately narrow: only a literal handed to a BullMQ Worker is a job name. */
    private fun workerEntry(source: SourceTree, node: SyntaxNode): ApiEntry? {
        // The constructor text must be exactly `Worker`, so a qualified `bullmq.Worker` does not
        // match.
        if (source.text(node.field("constructor") ?: return null) != "Worker") return null
        // A coarse check on the whole file text, such as an import, rather than on this
        // expression.
        if ("bullmq" !in source.source.text) return null
        // The first child of the arguments node is taken as the queue; if it is not a literal, no
        // entry is made.
        val queue = node.field("arguments")?.children?.firstOrNull() ?: return null
        val name = source.literal(queue) ?: return null
        return ApiEntry(
            JOB,
            name,
            "BullMQ worker",
            source.evidence(node),
        )
    }

    /**
     * Cobra declares a command as plain code, which no grammar can see by kind. Only a literal
     * inside the `Use` field counts.
     */
    private fun subcommandEntry(source: SourceTree, node: SyntaxNode): ApiEntry? {
        // The literal's type text must be exactly `cobra.Command`; other struct literals are
        // ignored.
        if (source.text(node.field("type") ?: return null) != "cobra.Command") return null
        // Elements without a key are skipped instead of aborting the search.
        val field = node.field("body")?.children.orEmpty().firstOrNull {
            it.kind == "keyed_element" && source.text(it.field("key") ?: return@firstOrNull false) == "Use"
        } ?: return null
        val use = field.field("value") ?: return null

        // Takes the first literal found in walk order anywhere under the value.
        val name = use.walk().firstNotNullOfOrNull { source.literal(it) } ?: return null
        // A usage string such as `serve [flags]` yields `serve`.
        return ApiEntry(COMMAND, name.substringBefore(' '), null, source.evidence(node))
    }

    // @QueryMapping / @KafkaListener ...
    private fun annotationEntry(
        source: SourceTree,
        node: SyntaxNode,
    ): ApiEntry? {
        // The owner is the first ancestor that is not a modifier list, so an annotation inside a
        // method's modifiers resolves to the method.
        val site = source.annotation(node) ?: return null
        val owner = node.owner() ?: return null

        // The plain `Query`, `Mutation` and `Subscription` keys fail this check and are not in
        // ANNOTATIONS, so here they yield nothing; only decoratorEntry uses them.
        OPERATIONS[site.name]
            ?.takeIf { site.name.endsWith("Mapping") || site.name.startsWith("Dgs") }
            ?.let { operation ->
                val name = detail(source, site.values) ?: name(source, owner) ?: return null
                return ApiEntry(GRAPHQL, name, operation, source.evidence(owner))
            }

        // Any annotation not in either table ends the match here.
        val kind = ANNOTATIONS[site.name] ?: return null
        val name = name(source, owner) ?: return null
        // E.g. `@KafkaListener(topics = "orders")` on `handle` gives a job named `handle` whose
        // detail is the first literal in the values.
        return ApiEntry(kind, name, detail(source, site.values), source.evidence(owner))
    }

    // @task / @Query(...) ...
    private fun decoratorEntry(
        source: SourceTree,
        node: SyntaxNode,
    ): ApiEntry? {
        // `@app.task(bind=True)` becomes `app.task`.
        val written = source.text(node).removePrefix("@").substringBefore('(').trim()
        val parent = node.parent ?: return null
        // Inside a class body the decorated member follows the decorators as a sibling.
        val owner = (if (parent.kind == "class_body") {
            // Identity comparison finds this decorator; the owner is the first later sibling that
            // is not itself a decorator.
            parent.children.dropWhile { it !== node }.firstOrNull { it.kind != "decorator" }
        } else {
            parent
        }) ?: return null
        // Decorators written without a call, such as `@task`, have no arguments.
        val arguments = node.children.firstOrNull()?.let { source.call(it) }?.arguments ?: emptyList()

        // E.g. `@Query()` above a method; on a class or field the decorator falls through to
        // DECORATORS.
        OPERATIONS[written]
            ?.takeIf { owner.kind in METHODS }
            ?.let { operation ->
                val named = arguments.firstNotNullOfOrNull { argument ->
                    argument.takeIf { it.kind == "object" }
                        ?.children
                        ?.firstOrNull { it.field("key")?.let(source::text) == "name" }
                        ?.field("value")
                        ?.let(source::literal)
                }
                val name = named ?: name(source, owner) ?: return null
                return ApiEntry(GRAPHQL, name, operation, source.evidence(owner))
            }

        // The last segment picks the kind: `app.task` and `celery.shared_task` map to `task` and
        // `shared_task`.
        val kind = DECORATORS[written.substringAfterLast('.')] ?: return null
        // A bare `task` decorator is too generic to count as a job.
        if (written == "task") return null
        val name = name(source, owner) ?: return null
        return ApiEntry(kind, name, detail(source, arguments), source.evidence(owner))
    }

    private fun callEntry(
        source: SourceTree,
        node: SyntaxNode,
    ): ApiEntry? {
        // Calls that source.call cannot break into name and arguments are ignored.
        val site = source.call(node) ?: return null

        // RegisterFooServer(server, impl)
        if (site.name.startsWith("Register") &&
            site.name.endsWith("Server") &&
            site.name.length > 14 &&
            site.arguments.size == 2
        ) {
            // `Register` plus `Server` is 14 characters, so the length guard requires a service
            // name; `RegisterGreeterServer(s, impl)` yields `Greeter`.
            return ApiEntry(
                RPC_SERVES,
                site.name.removePrefix("Register").removeSuffix("Server"),
                null,
                source.evidence(node),
            )
        }

        // grpcio
        if (site.name.startsWith("add_") && site.name.endsWith("Servicer_to_server")) {
            // `add_GreeterServicer_to_server` yields `Greeter`.
            return ApiEntry(
                RPC_SERVES,
                site.name.removePrefix("add_").removeSuffix("Servicer_to_server"),
                null,
                source.evidence(node),
            )
        }

        // clap: the verb is whatever string names the parser.
        if (site.name == "Command::new" && "clap" in source.source.text) {
            // The first argument must be a literal, e.g. `Command::new("build")` gives `build`.
            val name = site.arguments.firstOrNull()?.let(source::literal) ?: return null
            return ApiEntry(COMMAND, name, null, source.evidence(node))
        }

        // Only the receiver's last segment matters, so `app.cron.schedule` matches `cron`; a call
        // with no receiver looks up a null key, which no entry has.
        val kind = CALLS[site.receiver?.substringAfterLast('.') to site.name] ?: return null
        // The first argument goes through source.argument before being read as a literal; a
        // non-literal name ends the match.
        val name = site.arguments.firstOrNull()?.let { source.argument(it) }
            ?.let(source::literal) ?: return null
        // Only the first word of a command string is its name.
        if (kind == COMMAND) {
            // `deploy <env>` yields `deploy`.
            return ApiEntry(kind, name.substringBefore(' '), null, source.evidence(node))
        }
        // Scheduled calls repeat the literal as the detail.
        return ApiEntry(kind, name, name, source.evidence(node))
    }

    private fun serviceEntry(
        source: SourceTree,
        node: SyntaxNode,
    ): ApiEntry? {
        // Each supertype is tried in declaration order, and the first RPC base or Clikt type
        // decides the result.
        for ((type, arguments) in supers(source, node)) {
            // An unnamed class matches nothing.
            val name = name(source, node) ?: continue

            // CoroutineImplBase is listed first, so `GreeterCoroutineImplBase` yields `Greeter`,
            // not `GreeterCoroutine`; a type that is only `ImplBase` is skipped.
            val base = RPC_BASES.firstOrNull { type.endsWith(it) && type.length > it.length }
            if (base != null) {
                return ApiEntry(RPC_SERVES, type.removeSuffix(base), null, source.evidence(node))
            }
            // Other supertypes, such as interfaces, move on to the next one.
            if (type !in CLIKT) continue

            val named = arguments.firstNotNullOfOrNull { argument ->
                // A bare literal is the name; `name = "..."` is too. `help = "..."` is neither.
                val first = argument.children.firstOrNull()
                val value = argument.children.lastOrNull()
                // `CliktCommand(name = "sync")` and `CliktCommand("sync")` give `sync`;
                // `CliktCommand(help = "...")` does not.
                val bare = argument.children.size == 1 ||
                    first?.let(source::text) == "name"
                value.takeIf { bare }?.let(source::literal)
            }
            // With no name argument, class `SyncFilesCommand` becomes `sync-files`.
            return ApiEntry(COMMAND, named ?: name.removeSuffix("Command").kebab(), null, source.evidence(node))
        }
        // No supertype matched, so the class is not an entry point.
        return null
    }

    /** Superclass name, and — for argument-carrying bases like CliktCommand — its constructor arguments. */
    private fun supers(
        source: SourceTree,
        declaration: SyntaxNode,
    ): List<Pair<String, List<SyntaxNode>>> =
        declaration.children.filter { it.kind == "delegation_specifier" || it.kind == "superclass" }
            .mapNotNull { specifier ->
                val invocation = specifier.child("constructor_invocation")
                // Prefers the constructor call's type, then the first type-like node anywhere
                // under the specifier.
                val type = (invocation?.child("user_type")
                    ?: specifier.walk().firstOrNull { node ->
                        node.kind == "user_type" ||
                            node.kind == "type_identifier" ||
                            node.kind == "scoped_type_identifier"
                    }) ?: return@mapNotNull null

                // `a.b.GreeterImplBase` is reduced to `GreeterImplBase`.
                val name = source.text(type).substringAfterLast('.')
                // A specifier with no constructor call gets an empty argument list.
                val arguments = invocation?.child("value_arguments")?.children.orEmpty()
                name to arguments
            }

    /**
     * Clap derive: every variant of an enum deriving `Subcommand` is a subcommand.
     */
    private fun subcommands(
        source: SourceTree,
        enum: SyntaxNode,
    ): List<ApiEntry> {
        // Attributes are siblings above the enum, not its children.
        val siblings = enum.parent?.children.orEmpty()
        // Keeps only the attributes and comments directly above the enum; anything else in between
        // breaks the run.
        val attributes = siblings.take(siblings.indexOf(enum)).takeLastWhile {
            it.kind == "attribute_item" || it.isComment
        }
        // E.g. `#[derive(Debug, Subcommand)]`; any `Subcommand` identifier inside these attributes
        // counts.
        val derive = attributes.any { attribute ->
            attribute.walk().any {
                it.kind == "identifier" && source.text(it) == "Subcommand"
            }
        }
        // Without the derive, the enum yields no entries.
        if (!derive) return emptyList()

        // Variant attributes are siblings in the body, so indices into this list are used to find
        // them.
        val variants = enum.field("body")?.children.orEmpty()

        return variants.withIndex().filter { it.value.kind == "enum_variant" }.mapNotNull { indexed ->
            val variant = indexed.value

            // `#[command(name = "x")]` is the user renaming the subcommand; the variant
            // identifier is only the default derive falls back to.
            val mark = variants.take(indexed.index).takeLastWhile {
                // Only attributes directly above this variant are searched.
                it.kind == "attribute_item" || it.isComment
            }.firstNotNullOfOrNull { mark ->
                val tokens = mark.walk().toList()
                // Takes the first literal after the first `name` identifier, so `#[command(name =
                // "ls")]` gives `ls`.
                tokens.indexOfFirst { it.kind == "identifier" && source.text(it) == "name" }
                    .takeIf { it >= 0 }
                    ?.let { tokens.drop(it + 1).firstNotNullOfOrNull(source::literal) }
            }

            // A variant without a name field is skipped.
            val name = variant.field("name")?.let { source.text(it) } ?: return@mapNotNull null
            // With no rename, `ListFiles` becomes `list-files`.
            ApiEntry(COMMAND, mark ?: name.kebab(), null, source.evidence(variant))
        }
    }

    /** CamelCase to kebab-case. */
    private fun String.kebab(): String = buildString {
        // A hyphen goes only before an uppercase letter that follows a non-uppercase one, so
        // `HTTPServer` becomes `httpserver`.
        this@kebab.forEachIndexed { index, char ->
            if (char.isUpperCase() && index > 0 && !this@kebab[index - 1].isUpperCase()) append('-')
            append(char.lowercaseChar())
        }
    }

    /** The declaration an annotation decorates: skip modifier lists. */
    private fun SyntaxNode.owner(): SyntaxNode? = ancestors().firstOrNull { ancestor ->
        ancestor.kind != "modifiers" && ancestor.kind != "parameter_modifiers"
    }

    /**
     * Returns null when no candidate is found, so the handlers drop the entry.
     */
    private fun name(source: SourceTree, owner: SyntaxNode): String? {
        // Lookup order: the `name` field, then a decorated definition's name, then a direct child of
        // a NAMED kind, then the same two checks one level deeper.
        val node = owner.field("name")
            ?: owner.field("definition")?.field("name")
            ?: owner.children.firstOrNull { it.kind in NAMED }
            ?: owner.children.firstNotNullOfOrNull { child ->
                child.field("name") ?: child.children.firstOrNull { it.kind in NAMED }
            }
            ?: return null

        // Blank names or names over MAX_NAME characters give null, and the entry is dropped.
        return source.text(node).trim().takeIf { it.isNotEmpty() && it.length <= MAX_NAME }
    }

    /**
     * Returns the first literal under any value, or null if it is blank or over MAX_NAME
     * characters; in the GraphQL branch a null here falls back to the owner's name.
     */
    private fun detail(
        source: SourceTree,
        values: List<SyntaxNode>,
    ): String? = values.firstNotNullOfOrNull { value ->
        value.walk().firstNotNullOfOrNull { source.literal(it) }
    }?.takeIf { it.isNotBlank() && it.length <= MAX_NAME }
}
