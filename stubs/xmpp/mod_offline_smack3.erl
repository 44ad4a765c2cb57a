%% Stand-in glue, not the app's code: an ejabberd module that lets Smack 3.2.1 fetch offline
%% messages (XEP-0013) from ejabberd 23.01. A <fetch/> becomes a view of every stored message, which
%% mod_offline delivers to the asking session even before it has sent presence; <purge/> and item
%% removals, which Smack sends as type 'get', are handled as 'set'. All else goes to mod_offline.
-module(mod_offline_smack3).
-behaviour(gen_mod).

-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0, process_iq/1]).

-include("xmpp.hrl").

start(Host, _Opts) ->
    gen_iq_handler:add_iq_handler(ejabberd_sm, Host, ?NS_FLEX_OFFLINE, ?MODULE, process_iq).

stop(Host) ->
    gen_iq_handler:remove_iq_handler(ejabberd_sm, Host, ?NS_FLEX_OFFLINE).

reload(_Host, _NewOpts, _OldOpts) -> ok.

depends(_Host, _Opts) -> [{mod_offline, hard}].

mod_options(_Host) -> [].

mod_doc() -> #{}.

process_iq(#iq{type = get, to = #jid{luser = U, lserver = S}, sub_els = [#offline{fetch = true}]} = IQ) ->
    Mod = gen_mod:db_mod(S, mod_offline),
    case [#offline_item{node = integer_to_binary(Seq), action = view}
          || {Seq, _From, _To, _TS, _El} <- Mod:read_message_headers(U, S)] of
        [] -> xmpp:make_iq_result(IQ);
        Items -> mod_offline:handle_offline_query(IQ#iq{sub_els = [#offline{items = Items}]})
    end;
process_iq(#iq{type = get, sub_els = [#offline{purge = true}]} = IQ) ->
    mod_offline:handle_offline_query(IQ#iq{type = set});
process_iq(#iq{type = get, sub_els = [#offline{items = [#offline_item{action = remove} | _]}]} = IQ) ->
    mod_offline:handle_offline_query(IQ#iq{type = set});
process_iq(IQ) ->
    mod_offline:handle_offline_query(IQ).
