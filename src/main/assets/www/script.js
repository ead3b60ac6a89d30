// Run by BWeb after every page load. Defines the hand grab that manual_grab_script.js (Play Hand)
// runs, then tells BWeb of an iframe from another host (embeddedFrame) and whether the grab finds
// a hand in this page (handFound). Everything else stays inside this function, so the page keeps working.
(function () {
  var SUITS = "\u2660\u2665\u2666\u2663";   // spade, heart, diamond, club symbols
  var VULNERABILITY = ["None", "NS", "EW", "All", "NS", "EW", "All", "None",
                       "EW", "All", "None", "NS", "All", "None", "NS", "EW"];

  // A LIN record carried in the page's address (lin=...), as hand viewers' addresses carry it
  function linRecord() {
    var m = /[?&#]lin=([^&#]*)/.exec(location.href);
    return m ? decodeURIComponent(m[1].replace(/\+/g, " ")) : null;
  }

  // The twenty fields of a diagram: 16 holdings (N, W, E, S), board, dealer, vulnerability, tricks
  function fields(text, run, count) {
    var f = [], boardRe = /Board[^0-9\n]{0,10}(\d+)/gi, before = text.substring(0, run[0].at), m, n = count + 1;
    for (var i = 0; i < 16; i++) f.push(run[i].holding.replace(/10/g, "T").replace(/[^AKQJT2-9]/g, ""));
    while ((m = boardRe.exec(before)) != null) n = parseInt(m[1], 10);
    f.push("" + n, "NESW".charAt((n - 1) % 4), VULNERABILITY[(n - 1) % 16], "????????????????????");
    return f;
  }

  // Every hand diagram in the page's text: sixteen holdings, each after a suit symbol, in suit order
  function diagrams() {
    var text = document.body ? (document.body.innerText || document.body.textContent || "") : "";
    var re = /([\u2660\u2665\u2666\u2663])((?:10|[AKQJT2-9]|[ \t\u00a0\-\u2013\u2014])*)/g;
    var boards = [], run = [], m;
    while ((m = re.exec(text)) != null) {
      var suit = SUITS.indexOf(m[1]);
      if (suit != run.length % 4) run = [];
      if (suit != run.length % 4) continue;
      run.push({holding: m[2], at: m.index});
      if (run.length == 16) {
        boards.push(fields(text, run, boards.length));
        run = [];
      }
    }
    return boards;
  }

  window.bridgeSolverGrab = function () {
    var lin = linRecord();
    return {lin: lin, boards: lin ? [] : diagrams()};
  };

  try {
    var frame = "0", frames = document.getElementsByTagName("iframe");
    for (var i = 0; i < frames.length && frame == "0"; i++) {
      var a = document.createElement("a");
      a.href = frames[i].src;
      if (frames[i].src && /^https?:$/.test(a.protocol) && a.host != location.host) frame = a.href;
    }
    prompt("embeddedFrame", frame);
    var found = window.bridgeSolverGrab();
    prompt("handFound", (found.lin || found.boards.length > 0) ? "1" : "0");
  } catch (e) {
  }
})();
