/*
 * Checks FastAPI, Flask, Django and Django REST framework scanning, and tests three Python helpers
 * directly. pythonPath turns converter-style templates into brace paths with typed parameters.
 * pythonModule and pythonReference resolve modules and names through imports. The import test
 * builds an ApiProject by hand over an in-memory map, so resolution runs without a scan.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiProject
import com.altatix.apidoc.ApiScanner
import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.endpoint
import com.altatix.apidoc.properties
import com.altatix.apidoc.scan
import com.altatix.sourceparser.SyntaxTree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PythonAdaptersTest {
    @Test
    fun `a FastAPI router defined in one file and mounted in another`() {
        val scan = scan(
            "main.py" to """
                from fastapi import FastAPI
                from routers import items
                from other import things
                app = FastAPI()
                app.include_router(items.router, prefix="/api")
                app.include_router(things.router)
                @app.get("/health")
                def health() -> str: ...
            """,
            "routers/items.py" to """
                from fastapi import APIRouter
                from pydantic import BaseModel
                router = APIRouter(prefix="/items")
                class Item(BaseModel):
                    name: str
                    price: float
                    tags: list[str] = []
                @router.get("/{item_id}", response_model=Item)
                def read_item(item_id: int, q: str | None = None): ...
                @router.post("/", status_code=201)
                def create_item(item: Item) -> Item: ...
            """,
        )
        // The -> str return annotation alone gives the string response schema.
        assertEquals(mapOf("type" to "string"), scan.endpoint("GET", "/health").responseSchema)
        // The /api prefix from include_router and the router's own /items prefix join in front of
        // the route path.
        val read = scan.endpoint("GET", "/api/items/{item_id}")
        // item_id appears in the template, so it is a required path parameter, typed integer from
        // int. q defaults to None and becomes an optional query parameter.
        assertEquals(listOf(Triple("item_id", "path", true), Triple("q", "query", false)), read.parameters.map { Triple(it.name, it.location, it.required) })
        assertEquals("integer", read.parameters[0].schema["type"])
        val item = read.responseSchema!!
        assertEquals(setOf("name", "price", "tags"), item.properties())
        // tags has a default, so it is optional. list[str] maps to an array of strings.
        assertEquals(listOf("name", "price"), item["required"])
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "string")), (item["properties"] as Map<*, *>)["tags"])
        val create = scan.endpoint("POST", "/api/items/")
        assertEquals("201", create.status)
        // The same Item serves as response_model and as the body, so the schemas are equal. The
        // body parameter has no default and is required.
        assertEquals(item, create.requestSchema)
        assertEquals(true, create.requestRequired)
        // The single diagnostic is IMPORTED_ROUTER. things comes from a module with no file in the
        // scan.
        assertEquals(listOf("IMPORTED_ROUTER"), scan.diagnostics.map { it.code })
    }

    @Test
    fun `a Flask blueprint mounted on its app`() {
        val scan = scan(
            "shop/app.py" to """
                from flask import Flask, Blueprint
                app = Flask(__name__)
                users = Blueprint("users", __name__, url_prefix="/users")
                @users.route("/<int:user_id>", methods=["GET", "DELETE"])
                def user(user_id): ...
                @app.get("/status")
                def status(): ...
                @app.route("/files/<path:rest>")
                def files(rest): ...
                app.register_blueprint(users)
            """,
        )
        // url_prefix /users applies even though the blueprint is registered after its routes.
        // methods lists two verbs, so there are two endpoints, and /files with a path converter
        // produces no endpoint.
        assertEquals(listOf("GET /users/{user_id}", "DELETE /users/{user_id}", "GET /status"), scan.endpoints.map { "${it.method} ${it.path}" })
        assertEquals("integer", scan.endpoint("DELETE", "/users/{user_id}").parameters.single().schema["type"])
        // The path converter has no OpenAPI shape, hence the one UNSUPPORTED_PATH diagnostic.
        assertEquals(listOf("UNSUPPORTED_PATH"), scan.diagnostics.map { it.code })
    }

    @Test
    fun `a Django URLconf included under a prefix, with function and class views`() {
        val scan = scan(
            "config/urls.py" to """
                from django.urls import path, include
                urlpatterns = [path("api/", include("catalog.urls"))]
            """,
            "catalog/urls.py" to """
                from django.urls import path
                from . import views
                urlpatterns = [
                    path("products/<int:pk>/", views.product_detail),
                    path("products/", views.ProductList.as_view()),
                ]
            """,
            "catalog/views.py" to """
                from rest_framework.decorators import api_view
                from rest_framework.views import APIView
                @api_view(["GET", "PUT"])
                def product_detail(request, pk): ...
                class ProductList(APIView):
                    def get(self, request): ...
                    def post(self, request): ...
            """,
        )
        // The include prefix api/ gains a leading slash, and trailing slashes stay. @api_view
        // gives the function view its two methods, and the class view's get and post give its two.
        assertEquals(
            listOf("GET /api/products/{pk}/", "PUT /api/products/{pk}/", "GET /api/products/", "POST /api/products/"),
            scan.endpoints.map { "${it.method} ${it.path}" },
        )
        assertEquals("integer", scan.endpoint("PUT", "/api/products/{pk}/").parameters.single().schema["type"])
    }

    @Test
    fun `converters map to typed parameters, and those with no OpenAPI shape to none`() {
        val converted = pythonPath("/a/<int:id>/<slug>/<uuid:key>/<float:x>")!!
        assertEquals("/a/{id}/{slug}/{key}/{x}", converted.path)
        // int gives integer, a bare name gives string, uuid gives string with a uuid format, and
        // float gives number.
        assertEquals(listOf("integer", "string", "string", "number"), converted.parameters.map { it.schema["type"] })
        assertEquals("uuid", converted.parameters[2].schema["format"])
        // With a path, unknown or any(...) converter, the whole template is rejected as null.
        assertNull(pythonPath("/files/<path:rest>"))
        assertNull(pythonPath("/x/<custom:value>"))
        assertNull(pythonPath("/x/<any(a,b):value>"))
    }

    @Test
    fun `modules and references resolve through relative, absolute and aliased imports`() {
        // views.py imports the same module three ways: relatively with an alias, absolutely, and
        // absolutely with an alias. The empty __init__.py is what .. resolves to.
        val files = mapOf(
            "app/api/views.py" to "from ..models import Item as Thing\nimport app.models\nimport app.models as m\ndef show(): ...\n",
            "app/models.py" to "class Item: ...\n",
            "app/__init__.py" to "",
        )
        // parse returns null for paths outside the map and otherwise parses the text as Python.
        val parse = { path: String -> files[path]?.let { SourceTree(ApiSource(path, it), SyntaxTree.parse(it, "python")) } }
        // Only the path set and the parse function carry data here.
        val project = ApiProject(emptyList(), null, emptyList(), files.keys, parse)
        val views = project.source("app/api/views.py")!!
        // From app/api/views.py, .. climbs to the app package, so ..models is app/models.py.
        assertEquals("app/models.py", pythonModule(project, views, "..models")?.source?.path)
        assertEquals("app/__init__.py", pythonModule(project, views, "..")?.source?.path)
        assertEquals("app/models.py", pythonModule(project, views, "app.models")?.source?.path)
        // An absolute module with no file resolves to null.
        assertNull(pythonModule(project, views, "missing.models"))
        // A found reference renders as the defining file's path and the found name.
        fun reference(name: String) = pythonReference(project, views, name)?.let { (file, found) -> "${file.source.path}:$found" }
        // The alias Thing is traced back to Item in app/models.py.
        assertEquals("app/models.py:Item", reference("Thing"))
        assertEquals("app/models.py:Item", reference("app.models.Item"))
        assertEquals("app/models.py:Item", reference("m.Item"))
        // A name defined in the importing file resolves to that same file.
        assertEquals("app/api/views.py:show", reference("show"))
        assertNull(reference("unknown"))
    }
}
