# Stand-in for the games catalogue (catalog.example) and error report (reports.example) servers: serves stubs/catalog, appends each POSTed report to a file.
import json, os, sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

port = int(sys.argv[1]) if len(sys.argv) > 1 else 80
reports = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "reports.txt")
catalog = os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog")


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=catalog, **kwargs)

    def do_POST(self):
        if self.path != "/itss.report.php":
            return self.send_error(404)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        with open(reports, "a") as out:
            out.write(json.dumps({k: v[0] for k, v in form.items()}) + "\n")
        self.send_response(200)
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"OK")


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
