/*
 * Checks NestJS, Express and Fastify routing in TypeScript, JavaScript and TSX. Controller and
 * mount prefixes must join route paths, and colon parameters become braces. It covers explicit and
 * default statuses, and schemas drawn from TypeScript interfaces in other files or from inline
 * Fastify JSON schemas.
 */
package com.altatix.apidoc.language

import com.altatix.apidoc.endpoint
import com.altatix.apidoc.properties
import com.altatix.apidoc.scan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NodeAdaptersTest {
    @Test
    fun `an exported Nest controller with its DTO from another file`() {
        val scan = scan(
            "src/cats/cats.controller.ts" to """
                import { Body, Controller, Get, HttpCode, Param, Post, Query } from '@nestjs/common';
                import { CreateCatDto } from './create-cat.dto';

                @Controller('cats')
                export class CatsController {
                  @Post()
                  @HttpCode(204)
                  create(@Body() dto: CreateCatDto): void {}

                  @Get(':id')
                  findOne(@Param('id') id: string, @Query('verbose') verbose?: string): Promise<CreateCatDto> {
                    return Promise.resolve({ name: 'x', tags: [] });
                  }
                }
            """,
            "src/cats/create-cat.dto.ts" to """
                export interface CreateCatDto {
                  name: string;
                  age?: number;
                  tags: string[];
                }
            """,
        )
        // @Controller('cats') has no leading slash, yet the path still starts with /cats.
        val create = scan.endpoint("POST", "/cats")
        // The explicit @HttpCode(204) sets the status.
        assertEquals("204", create.status)
        val dto = create.requestSchema!!
        assertEquals(setOf("name", "age", "tags"), dto.properties())
        // CreateCatDto is resolved through the relative import into its own file. The optional age
        // is left out of required.
        assertEquals(listOf("name", "tags"), dto["required"])
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "string")), (dto["properties"] as Map<*, *>)["tags"])
        val find = scan.endpoint("GET", "/cats/{id}")
        // @Param gives a required path parameter, and @Query with verbose? gives an optional query
        // parameter.
        assertEquals(listOf(Triple("id", "path", true), Triple("verbose", "query", false)), find.parameters.map { Triple(it.name, it.location, it.required) })
        // With no @HttpCode, the GET status is 200. The Promise wrapper is removed, so the
        // response uses the same interface schema as the request.
        assertEquals("200", find.status)
        assertEquals(dto, find.responseSchema)
    }

    @Test
    fun `Express routers mounted with use, in JavaScript and TSX`() {
        val scan = scan(
            "server.js" to """
                const express = require('express');
                const app = express();
                const router = express.Router();
                router.get('/:id', (req, res) => res.json({}));
                router.post('/', (req, res) => res.status(201).json(req.body));
                app.use('/api/users', router);
                app.get('/health', (req, res) => res.send('ok'));
            """,
            "web/page.tsx" to """
                import express from 'express';
                const app = express();
                app.get('/page', (req, res) => res.send(<div/>));
            """,
        )
        // Routes defined on router before app.use are still mounted under /api/users, and the
        // router's '/' keeps its trailing slash. The TSX file with JSX in a handler still yields
        // its route.
        assertEquals(listOf("GET /api/users/{id}", "POST /api/users/", "GET /health", "GET /page"), scan.endpoints.map { "${it.method} ${it.path}" })
        assertEquals(listOf("id"), scan.endpoint("GET", "/api/users/{id}").parameters.map { it.name })
    }

    @Test
    fun `Fastify routes take their methods and a static body schema`() {
        val scan = scan(
            "things.ts" to """
                import Fastify from 'fastify';
                const app = Fastify({ logger: true });
                app.route({ method: ['GET', 'HEAD'], url: '/things/:id', handler: async () => ({}) });
                app.post('/things', { schema: { body: { type: 'object', required: ['name'], properties: { name: { type: 'string' } } } } }, async () => ({}));
                app.put('/refs', { schema: { body: { ${'$'}ref: 'thing#' } } }, async () => ({}));
            """,
        )
        // route with a method array yields one endpoint per method, in array order.
        assertEquals(listOf("GET /things/{id}", "HEAD /things/{id}", "POST /things", "PUT /refs"), scan.endpoints.map { "${it.method} ${it.path}" })
        // The inline body schema literal is carried over unchanged, as nested maps and lists.
        assertEquals(
            mapOf("type" to "object", "required" to listOf("name"), "properties" to mapOf("name" to mapOf("type" to "string"))),
            scan.endpoint("POST", "/things").requestSchema,
        )
        // A $ref body is not followed, and the schema holds only an x-unresolved marker.
        assertEquals(setOf("x-unresolved"), scan.endpoint("PUT", "/refs").requestSchema!!.keys)
    }
}
